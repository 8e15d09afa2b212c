/*
 * Uploads recorded data, event and diagnostic files from two app directories to S3 through the AWS
 * TransferUtility, one background pass at a time. triggerUpload or scheduleUploads submit an
 * UploadPushTask, which finds the registered manager through the static soft reference, holds a
 * partial wake lock, takes the single uploadLock permit and calls uploadFiles for each directory.
 * uploadFiles takes one of 15 uploadPermits for each queued file and then waits for all of them to
 * come back. Each UploadListener returns its permit at most once, on error, failure or
 * cancellation, or after completion through UploadCompletionTask, which lets the app callback
 * process the file and decides whether to delete it. The uploadLock and then the wake lock are
 * released when the pass ends.
 */
package dalladex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

/**
 * Each instance owns its own S3 client, executors and semaphores, but UploadPushTask always works
 * on the instance held by the static soft reference, so a push task submitted by another instance
 * still uploads through the registered one.
 */
final class UploadManager 
{	
    /* Context */
    private Context context = null;
	/**
	 * Asked with canUseMobileData(true) before each submission and again before each file is
	 * queued; a false answer while files are queued ends the current run.
	 */
	NetworkPolicy connectionChecker = null;

    /* AWS stuff */
    private final String cognitoPoolId = "YOUR_COGNITO_IDENTITY_POOL_ID";
	private AmazonS3Client s3Client = null;
	private CognitoCachingCredentialsProvider credentialsProvider = null;
	private TransferUtility transferUtility = null;
	
	/**
	 * Counts uploads in flight. uploadFiles takes one per queued file, and every path that does
	 * not hand the file to a listener returns it through releasePermit; 15 available means nothing
	 * is outstanding, which is the exit condition of the wait loop in uploadFiles.
	 */
	private Semaphore uploadPermits = null;
	
    private final byte maxConcurrentUploads = 15;
    /**
     * Single permit held by a running UploadPushTask for its whole pass; triggerUpload and
     * scheduleUploads read availablePermits so they skip submitting while it is taken, and any
     * extra tasks block in acquire.
     */
    private Semaphore uploadLock = null;
    /**
     * elapsedRealtime in milliseconds of the last failure or cancellation report; at -1 the first
     * report can only fire once uptime reaches about 61 seconds.
     */
    private long lastFailureReportTime = -1;
	private final int reportIntervalSeconds = 60;
    
	AppInfoProvider 	uploadCallback = null;
	
	private int  	   corePoolSize = 3;
	private int 	   maxPoolSize  = 4;
	private int 	   keepAliveSeconds = 10;
	/**
	 * With 3 core threads, a queue of 4 and at most 4 threads, the pool holds 8 tasks at once: 3
	 * start threads, the next 4 wait in the queue, the 8th starts the fourth thread and a 9th is
	 * rejected, which callers catch as RejectedExecutionException.
	 */
	private BlockingQueue<Runnable> uploadQueue = new LinkedBlockingQueue<Runnable>(maxPoolSize);
	Executor 	 	uploadExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize,
						keepAliveSeconds, TimeUnit.SECONDS, uploadQueue);

	/**
	 * Kept apart from uploadExecutor: push tasks there can block on uploadLock or in the permit
	 * wait loop, which only completion handling can end, so sharing threads could leave
	 * completions waiting behind them.
	 */
	private BlockingQueue<Runnable> statusQueue = new LinkedBlockingQueue<Runnable>(maxPoolSize);
	private Executor 	 			statusExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize,
						keepAliveSeconds, TimeUnit.SECONDS, statusQueue);
	
    /**
     * permitLock serializes scheduleUploads, callbackLock guards the onUploadIdle call and
     * releaseLock wraps every permit release.
     */
    private final Object permitLock   = new Object();
    private final Object callbackLock = new Object();
    private final Object releaseLock  = new Object();

    /**
     * While false, the push task makes no further upload passes and uploadFiles takes no new file,
     * though it still waits for uploads already queued.
     */
    boolean running = true;
    
    /**
     * Soft reference, so the garbage collector may clear it once no strong reference to the
     * manager remains; a push task then finds no manager and ends without uploading.
     */
    static SoftReference<UploadManager> instance = null;
	/**
	 * Returns null both before any manager registers and after the soft reference is cleared.
	 */
	static UploadManager getInstance()
	{
		return ((instance != null) ? instance.get() : null);				// Existing instance
	}
    
	private byte initState = -1;
    /**
     * Every field checked here starts null on a new instance, so each check passes and builds a
     * fresh TransferUtility over createS3Client, a NetworkPolicy, the single-permit uploadLock and
     * the 15-permit pool, all from the application context.
     */
    UploadManager(Context ctx, AppInfoProvider cb)
    {
        this.context      	  = ctx;
        this.running		  = true;
        this.uploadCallback   = cb;
        
        if(transferUtility == null) 
        	transferUtility = new TransferUtility(createS3Client(context.getApplicationContext()), context.getApplicationContext());
        if(connectionChecker == null) 
        	connectionChecker = new NetworkPolicy(context.getApplicationContext());
        if(uploadLock == null) 
        	uploadLock = new Semaphore(1);
        if(uploadPermits == null) 
        	uploadPermits = new Semaphore(maxConcurrentUploads);
	        
        
        // Only the first live manager is registered. Later instances are not returned by
        // getInstance while it is alive.
        if((instance == null) || (instance.get() == null))					// New instance
			instance = new SoftReference<UploadManager>(this);
        
		initState = 1;
    }
	
    /**
     * Submits a push task without asking how many files are pending, unlike scheduleUploads; it
     * returns at once if a pass holds uploadLock or the network check fails, and a full executor
     * only prints the rejection.
     */
    final void triggerUpload()
    {
    	if(uploadLock.availablePermits() == 0)								// Upload progressing.
    		return;

        if(connectionChecker.canUseMobileData(true))
        {
    	   	try
        	{
        		(new UploadPushTask()).executeOnExecutor(uploadExecutor, 0L);
        	}
       		catch (RejectedExecutionException e)
    		{
    			e.printStackTrace();
    		}
        }
    }

    /**
     * Returns false only when the network check passes and the callback reports nothing pending
     * (count 0, or no callback); it returns true while a pass is running, when the network check
     * fails and when a task was submitted, even if the executor rejected it.
     */
    final boolean scheduleUploads()
    {
        synchronized(permitLock)
        {
            boolean scheduled = true;
            if(uploadLock.availablePermits() == 0)						// Upload already in progress.
                return true;

            if(connectionChecker.canUseMobileData(true))
            {
            	int count = 0;
                if(uploadCallback != null) 
                	count = uploadCallback.getPendingCount();	    		// Get pending upload count.
                
                if(context != null) 
    			{
    				// Stores the pending count and sets the flag, committing synchronously before
    				// any task is submitted; the count is 0 when there is no callback.
    				SharedPreferences prefs = context.getSharedPreferences("numDataToTxPref", Context.MODE_PRIVATE);
    				if (prefs != null)
    				{
    					SharedPreferences.Editor editor = prefs.edit();
    					if(editor != null) 
    					{
    						editor.putBoolean("pref_numDataToTxFlag", true);
    						editor.putInt("pref_NumDataToTx", count);
    						editor.commit();    						
    					}
    				}
    			}			
                
            	if(count > 0) 
            	{
            		try
            		{
	        				(new UploadPushTask()).executeOnExecutor(uploadExecutor, 0L);
            		}
            		catch (RejectedExecutionException e)
            		{
            			e.printStackTrace();
            		}
            	} 
                else 
            	{
                    scheduled = false;
                }

                // onUploadIdle is called on every pass through the network branch, whether or not
                // a task was just submitted, unless AppConfig.suppressCallback is set.
                synchronized(callbackLock)
                {
                    if((!AppConfig.suppressCallback) && (uploadCallback != null)) 
                    {
                    	uploadCallback.onUploadIdle();
                    }
                }
            }

            return scheduled;
        }
    }
    
	/**
	 * path is a directory followed by File.separator and ".", so directory "/d" and file
	 * "event1.mp4" give "/d/./event1.mp4", while the S3 key is the bare file name. The calling
	 * thread is held at least one second per accepted file and then until every permit is back.
	 */
	private byte uploadFiles(String path)
	{
        /* 
		 * Upload all files. 
		 * 
		 * Note: the file size may still be increasing while the file is being
		 * written. A file is therefore only uploaded if its size stays the same
		 * over one second.
		 * 
		 * Returns 1 if an error stopped this run, 0 otherwise.
		 */
        
		LinkedList<String> fileNames = new LinkedList<String>();
		// If collectFileNames throws, the loop runs over whatever names were added before,
		// possibly none.
		try
		{
            if(uploadCallback != null) 
            	uploadCallback.collectFileNames(fileNames);			// Fetch pending uploads.
		}
        catch (IOException ex)
        {
			ex.printStackTrace();
		}
        
		byte result = 0;
	    for(int index = 0; (index < fileNames.size()) && running; index++)	
	    {	
            String fileName = fileNames.get(index);
			File   filePath = new File(path + File.separator + fileName);

            // In case of "diagnostic" uploads, only the following file 
            // types should be uploaded, the rest are ignored.
            // 1. .h264
            // 2. .txt
            boolean isDiagnostic = fileName.startsWith("diagnostic") 
                    && (fileName.endsWith(".h264") | fileName.endsWith(".txt"));

            // In case of "event" uploads, only .mp4 and .jpg files are uploaded.
            boolean isEvent = fileName.startsWith("event") 
                    && (fileName.endsWith(".mp4") | fileName.endsWith(".jpg"));

            // dataBuff_ files ending in .bin are the third accepted kind; every other name,
            // including diagnostic or event files of other types, is skipped before any permit is
            // taken.
            boolean isBuffer = fileName.startsWith("dataBuff_") && (fileName.endsWith(".bin"));
            
            if(!(isEvent | isDiagnostic | isBuffer))
	        {
	            // Skip files that are not recognized.	            
	            continue;
	        }
						
            long fileSize = 0;
            try
            {
            	fileSize = filePath.length();
            	// The limit is decimal: 120,000,000 bytes passes, 120,000,001 bytes is skipped.
            	if(fileSize > (120L * 1000L * 1000L)) 					// Skip files > 120 MB.
            	{
            		continue;
            	} 
            	    
            	// A file still growing during this second is skipped and left for a later pass;
            	// the sleep comes before the permit is taken.
            	Thread.sleep(1000);
            	if(fileSize != filePath.length()) 						// Data being written.
	            {
	            	continue;
	            }

	            // Take an upload slot for this file.
    			uploadPermits.acquire();

                // The blocking acquire above waits while 15 uploads are in flight, until a
                // listener or completion task returns one.
                String bucketName;
                if(isDiagnostic) 
                	bucketName = "diagnosticdatabucket";
                else 
                	bucketName = AppConfig.s3Bucket;	// Standard bucket.

                try {
                    if( uploadCallback != null ) {
                        bucketName = uploadCallback.resolveBucket(fileName, bucketName);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // resolveBucket may replace the default; a null result or the text "null" in any
                // letter case means no upload, and the permit is returned at once.
                boolean isValidBucket = ((bucketName != null) && (!bucketName.equalsIgnoreCase("null")));

	            // Queue the upload and move on to the next file.
	        	if(connectionChecker.canUseMobileData(true)) 
	            {
			        if(isValidBucket)
			        {
			        	// From here only the listener returns the permit, when this transfer
			        	// errors, fails, is canceled or completes.
			        	TransferObserver observer = transferUtility.upload(bucketName, fileName, filePath);
			        	observer.setTransferListener(new UploadListener(this, observer.getId(), filePath));
			        }
			        else
			        	releasePermit();
	            }
	        	else 
	        	{
	        		// No usable connection: stop this run.
	        		releasePermit();
	        		// result stays 0, so a lost connection does not make the push task call this
	        		// method again for the same directory.
	        		break;
	        	}
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                // Interrupts can only come from the sleep or from acquire, both before the permit
                // is held, so nothing is released here.
                continue;
            } 
            catch (NoClassDefFoundError ex)
            {
            	ex.printStackTrace();
            	
            	releasePermit();
            	// A result of 1 makes UploadPushTask call this method again for the same
            	// directory, up to five calls in all.
            	result = 1;
            	break;
            }
            catch (Exception ex)
            {
            	ex.printStackTrace();
            	
            	releasePermit();
            	result = 1;
            	break;
            }
	    }
		
	    // Wait until all uploads have been finished.
	    //
	    int idleCount = 0;
        int lastPermits = uploadPermits.availablePermits();
        int availablePermits = lastPermits;
	    // Polls every 20 seconds until all 15 permits are back. Sixteen polls in a row with an
	    // unchanged count, 320 seconds, cancel every upload; each canceled transfer's listener
	    // then returns its permit, which lets the loop end.
	    while(availablePermits != maxConcurrentUploads) 
	    {
	    	try
	    	{   
	    		Thread.sleep(20000);
	    	}
	    	catch(InterruptedException ex)
	    	{
	    		ex.printStackTrace();
	    	}
	    	
            availablePermits = uploadPermits.availablePermits();
            if(availablePermits == lastPermits) 	// Stalled.
            {
                idleCount++;       
                if(idleCount > 15) 					// About 5 minutes of no activity.
                {
                	// Cancel transfers.
                    transferUtility.cancelAllWithType(TransferType.UPLOAD);

                    // Reset tracking.
                    idleCount = 0;
                }
            } 
            else 	
            {
            	// Reset tracking.
            	idleCount     = 0;
                lastPermits = availablePermits;
            }
	    }

	    return result;
	}
	
	/**
	 * Every permit return goes through here: from uploadFiles, the listeners and the completion
	 * task, which run on different threads.
	 */
	private void releasePermit()
	{
		synchronized(releaseLock)
		{
			uploadPermits.release();
		}
	}

	/** Private Methods **/
	private AmazonS3Client createS3Client(Context context)
	{
		// Builds the client once per manager and caches it in s3Client: HTTPS, a 50-second connect
		// timeout, 4 retries, 10 connections and an 8-minute (480,000 ms) socket timeout, the
		// setters repeating the builder values.
		if(s3Client == null)
		{
			ClientConfiguration clCfg = new ClientConfiguration().withProtocol(Protocol.HTTPS)
																.withConnectionTimeout(50000)
																.withMaxErrorRetry(4)
																.withMaxConnections(10);
			
			clCfg.setConnectionTimeout(50000);
			clCfg.setMaxErrorRetry(4);
			clCfg.setSocketTimeout(480000);
			clCfg.setProtocol(Protocol.HTTPS);
			
			// On API 19 and below the process-wide default HttpsURLConnection socket factory
			// becomes TlsSocketFactory; a failure is printed and the client is still built.
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
			{
				try
				{
					HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			Context ctx = context.getApplicationContext();
			
			
			if(credentialsProvider == null)
			{
				// When the system property dalladex.lib.cognitoEndpoint is set, identity calls go
				// to that endpoint through a client with anonymous credentials; otherwise the
				// provider is built for the pool in EU_WEST_1 with default endpoints.
				String cognitoEndpoint = System.getProperty("dalladex.lib.cognitoEndpoint");
				if (cognitoEndpoint != null) {
					AmazonCognitoIdentityClient identityClient = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials(), new ClientConfiguration());
					identityClient.setRegion(Region.getRegion(Regions.EU_WEST_1));
					identityClient.setEndpoint(cognitoEndpoint);
					credentialsProvider = new CognitoCachingCredentialsProvider(ctx.getApplicationContext(), null, cognitoPoolId, null, null, identityClient, null);
				} else {
					credentialsProvider = new CognitoCachingCredentialsProvider(ctx.getApplicationContext(),
																  cognitoPoolId, Regions.EU_WEST_1);
				}
			}
				
			s3Client = new AmazonS3Client(credentialsProvider, clCfg);
			// The dalladex.lib.s3Endpoint property likewise overrides the S3 endpoint; without it
			// the client keeps its default.
			String s3Endpoint = System.getProperty("dalladex.lib.s3Endpoint");
			if (s3Endpoint != null) s3Client.setEndpoint(s3Endpoint);
		}
		
		return s3Client;
	}
	
	/** Nested classes **/
    final static class UploadPushTask extends AsyncTask<Long, Void, Void>
    {
        @Override
        protected final Void doInBackground(Long... opCodes)
        {
            Thread.currentThread().setName("pushThread-MediaDataWrite");
            
        	// Note: lock-free access of singleton as the instance is created in the constructor.
        	UploadManager uploadManager = getInstance();
        	// A cleared soft reference ends the task before the wake lock or uploadLock is taken.
        	if(uploadManager == null)
        		return null;
        	
        	// Same monitor as the static synchronized releaseWakeLock, so taking and releasing the
        	// shared static wake lock do not interleave.
        	synchronized(UploadManager.class)
        	{
        	// A new partial wake lock is made when there is none or it is not held; otherwise the
        	// held lock is acquired again. Wake locks count acquires by default, so each task's
        	// single release in releaseWakeLock leaves it held until the last task finishes.
        	if((wakeLock == null) || ((wakeLock != null) && (!wakeLock.isHeld()))) 
            {
    			try
    			{
                    wakeLock = ((PowerManager)uploadManager.context.getSystemService(Context.POWER_SERVICE))
                                                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, 
                                                				"exampleapp:AmazonDataWrite");
    			    if((wakeLock != null) && (!wakeLock.isHeld())) 
        				wakeLock.acquire();
                    
    			    if(!wakeLock.isHeld()) 
    			    {
                    	// could not acquire lock
    	            }
    			}
    			catch(Exception ex)
    			{
    				ex.printStackTrace();
    				
    				// On failure the field is cleared and the pass continues without a wake lock.
    				wakeLock = null;
    			}
            }
            else
            	wakeLock.acquire();
        	}
        	
            if(uploadManager.uploadLock != null)
            {
            	try
            	{
            		// Blocks until any earlier pass ends, so tasks submitted while one runs wait
            		// here one after another.
            		uploadManager.uploadLock.acquire();
            	}
            	catch (InterruptedException e)
            	{
            		e.printStackTrace();
            	}
            }
            
            try
            {
	            // Upload data files
	            byte countOne = 0;
	            // Each directory gets up to five uploadFiles calls, repeated only while a call
	            // returns 1; data files always go before event files.
	            while((countOne < 5) && uploadManager.running &&
	                  (uploadManager.uploadFiles(AppConfig.dataDirectory + File.separator + ".") == 1))   countOne++;
	            
	            // Upload event files
	            byte countTwo = 0;
	            while((countTwo < 5) && uploadManager.running &&
	                  (uploadManager.uploadFiles(AppConfig.eventDirectory + File.separator + ".") == 1))  countTwo++;
            }
            catch(Exception ex)
            {
            	ex.printStackTrace();
            }
            finally
            {
                // Released in finally so an exception still frees the next pass; the wake lock is
                // released after it.
                if(uploadManager.uploadLock != null) uploadManager.uploadLock.release();                
            }
            
            //Remove Wake Lock 
            UploadManager.releaseWakeLock();

            return null;
        }
    }
    
    /**
     * Inner class, so statusExecutor and reportIntervalSeconds belong to the manager that created
     * it. completed makes sure the permit is returned at most once, even when both onError and a
     * FAILED state arrive for one transfer.
     */
    final class UploadListener implements TransferListener
    {
		/**
		 * outer supplies the failure-report time, owner the permits and callback; uploadFiles
		 * passes itself, so both are the same manager.
		 */
		private UploadManager outer = UploadManager.this;
    	
    	private UploadManager owner = null;
    	
    	private AtomicBoolean completed = new AtomicBoolean(false);
    	
    	private int  transferId = -1;
    	private File file       = null;
        
        /**
         * Constructor of UploadListener
         * 
         * @param id
         */
        UploadListener(UploadManager parent, int id, File theFile)
        {
            owner    = parent;
        	transferId = id;
			file       = theFile;
        }

        // Frees the upload slot on error.
        public final void onError(int id, Exception e)
        {
        	if(completed.compareAndSet(false, true))
            {
        		owner.releasePermit();
        	}
        }

        public final void onProgressChanged(int id, long current, long total)
        {
        	// NOP
        }

        public final void onStateChanged(int id, TransferState newState)
        {        	
        	
            // The file handling normally moves to an UploadCompletionTask on statusExecutor; only
            // if that executor rejects it does the same handling run inline on this callback's
            // thread.
            if(newState.equals(TransferState.COMPLETED)) 		// Upload complete
            {            	
            	if(completed.compareAndSet(false, true))
            	{
            		// Handle the completion on a background thread.
            		try
            		{
            			(new UploadCompletionTask(owner, file)).executeOnExecutor(statusExecutor, Byte.valueOf((byte)1));
            		}
            		catch(RejectedExecutionException e)
            		{
            			e.printStackTrace();

                        // processFile returning 1 marks the file for deletion; any other value,
                        // including this 0 after an exception, keeps it unless it is a diagnostic
                        // .h264 or .txt file, which is deleted regardless.
                        int resultFlag = 0;

                        // Handle upload-complete callback.
                        try
                        {
	                        if(owner.uploadCallback != null) 
	                            resultFlag = owner.uploadCallback.processFile(file);
                        }
                        catch(Exception ex)
                        {
                        	ex.printStackTrace();
                        }
                        
                        // Now that we have processed the file, 
                        // fire an event about data transfer.
                        if((file != null) && (DriverMonitor.eventCallback != null) && (getSpeedFactor() == 1.0f))
                    	{
                    		// Event -401 carries the file length and 1 for diagnostic files; it
                    		// fires before deletion so the length is still readable, and only with
                    		// an event callback and a speed factor of exactly 1.0.
                    		int fileSize = (int)(file.length());
                    		String fileName = file.getName();
                    		boolean isDiagnostic = fileName.startsWith("diagnostic") 
                    				& (fileName.endsWith(".h264") | fileName.endsWith(".txt"));
                    		DriverMonitor.fireEvent(-401, fileSize, isDiagnostic ? 1 : 0);
                    	}
                        
                        // Delete file from disk.
                        if((file != null) && (resultFlag == 1)) 
                        {
                        	file.delete();
                        } 
                        else if(file != null)
                        {
                        	String fileName = file.getName();
	                        boolean isDiagnostic = fileName.startsWith("diagnostic") 
	                                & (fileName.endsWith(".h264") | fileName.endsWith(".txt"));
	                        
	                        if(isDiagnostic) 
	                        {
	                        	file.delete();
	                        }                        	
                        }

                        // Mark the thread as 'free' + 'done'.
                        owner.releasePermit();
            		}
            	}
            } 
            else if(newState.equals(TransferState.FAILED) 
    				|| newState.equals(TransferState.CANCELED))
        	{
            	if((DriverMonitor.eventCallback != null) && (getSpeedFactor() == 1.0f))
            	{
        			// Report upload failure, but not more than once in 'reportIntervalSeconds'.
            		long now  = SystemClock.elapsedRealtime();
        			// diff is whole seconds since the last report and must exceed 60: after a
        			// report at 100,000 ms, a failure at 160,500 ms (diff 60) is dropped and one
        			// at 161,000 ms (diff 61) fires. A negative diff only resets the stamp.
        			int  diff = (int)((now - outer.lastFailureReportTime)/1000L);
        			if(diff < 0) 
        				outer.lastFailureReportTime = now;
        			
        			if(diff > reportIntervalSeconds)
        			{
	                	if(newState.equals(TransferState.FAILED))
	                	{
		                	DriverMonitor.fireEvent(-2001, 0, 0);
	                	}
                        else if(newState.equals(TransferState.CANCELED))
                        {
                            DriverMonitor.fireEvent(-2002, 0, 0);
                        }
                        
        				outer.lastFailureReportTime = now;
        			}
            	}

            	// Failure and cancellation return the permit here even when the report was
            	// suppressed.
            	if(completed.compareAndSet(false, true))
        		{
	        		// Mark the thread as 'free'.
	            	owner.releasePermit();
        		}
        	}
        }
    }
    
    // Async tasks
    final static class UploadCompletionTask extends AsyncTask<Byte, Void, Void>
    {
    	private UploadManager owner = null;
		private File file       = null;
		
    	UploadCompletionTask(UploadManager manager, File fileName)
    	{
			owner = manager;
			file  = fileName;
		}
		
    	/**
    	 * Runs on statusExecutor after a COMPLETED state with the same steps as the listener's
    	 * inline branch: processFile, the -401 event, deletion when the callback returns 1 or the
    	 * file is a diagnostic .h264 or .txt file, then the permit return.
    	 */
    	final protected Void doInBackground(Byte... flag) 
    	{   
            Thread.currentThread().setName("asyncTxCompleteStatus");
            
    		try
    		{
    			// Handle upload-complete callback.
            	int resultFlag = 0;
                try
                {
	                if(owner.uploadCallback != null) 
	                    resultFlag = owner.uploadCallback.processFile(file);
                }
                catch(Exception ex)
                {
                	ex.printStackTrace();
                }

                // Now that we have processed the file, 
                // fire an event about data transfer.
                if((file != null) && (DriverMonitor.eventCallback != null) && (getSpeedFactor() == 1.0f))
            	{
            		int fileSize = (int)(file.length());
            		String fileName = file.getName();
            		boolean isDiagnostic = fileName.startsWith("diagnostic") 
            				& (fileName.endsWith(".h264") | fileName.endsWith(".txt"));
            		DriverMonitor.fireEvent(-401, fileSize, isDiagnostic ? 1 : 0);
            	}
                
                // Delete file from disk.
                if((file != null) && (resultFlag == 1)) 
                {
                	file.delete();
                } 
                else if(file != null)
                {
                	String fileName = file.getName();
                    boolean isDiagnostic = fileName.startsWith("diagnostic") 
                            & (fileName.endsWith(".h264") | fileName.endsWith(".txt"));
                    
                    if(isDiagnostic) 
                    {
                    	file.delete();
                    }                        	
                }
        
                // Mark the thread as 'free'.
            	owner.releasePermit();
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    		
    		return null;
    	}
    }
	
    /* Release wake lock */
	static PowerManager.WakeLock wakeLock;
	/**
	 * Drops one acquire per call; with several push tasks holding the same lock, the field stays
	 * set until the last of them releases.
	 */
	static synchronized void releaseWakeLock()
	{
		PowerManager.WakeLock lock = wakeLock;
		if(lock != null)
		{
            if(lock.isHeld()) 
            {
                try
                {
                	
                	lock.release(); 

                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }               
            }
            // The field is cleared once the lock is no longer held, so the next task creates a new
            // one.
            if(!lock.isHeld())
            	wakeLock = null;
        }		 	
	}

	/** Private Methods **/
	private static float getSpeedFactor()
	{
		// Returns thresholds[4] of the current UserConfig, or 1.0 when there is none; transfer
		// events fire only when it equals 1.0 exactly.
		final UserConfig cfg = UserConfig.getInstance();
		return (cfg != null ? cfg.thresholds[4] : 1.0f);
	}
}
