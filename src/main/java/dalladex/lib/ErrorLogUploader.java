/*
 * Uploads error log files named errorLog_*.txt from the app's log directory to an S3 bucket
 * through the AWS TransferUtility, and deletes each file once its transfer completes.
 * pushErrorLogs checks the network policy and the directory, then queues an ErrorLogPushTask on a
 * small thread pool. The task holds a partial wake lock and calls uploadErrorLogs, repeating the
 * pass while it ends with -3, up to five passes. Each transfer takes one of five upload permits,
 * and an UploadListener returns it when the transfer completes, fails or is canceled. A pass waits
 * until every permit is back, and the task finds the uploader through the static soft reference
 * set by the constructor.
 */
package dalladex.lib;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;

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
import java.lang.ref.SoftReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

final class ErrorLogUploader {
    private Context context = null;
    NetworkPolicy networkChecker = null;
    private AmazonS3Client s3Client = null;
    private CognitoCachingCredentialsProvider credentialsProvider = null;
    private TransferUtility transferUtility = null;
    private final String identityPoolId="YOUR_COGNITO_IDENTITY_POOL_ID";//Cognito pool id associated with the bucket
    private final Object releaseLock=new Object();
    private final Object checkLock=new Object();
    /**
     * Counts free upload slots: a pass acquires one per started transfer and its UploadListener
     * releases it, so availablePermits equal to maxUploadSlots means no transfer is outstanding.
     */
    private Semaphore uploadPermits = null;
    private final byte maxUploadSlots = 5;
    /**
     * One-element array so an UploadListener can set it through its owner; it is reset at the
     * start of each pass and each push, and set when a completed file's name lacks "eventAcc".
     */
    private boolean[] uploadedFlag = new boolean[1];
    Semaphore pushPermit = null;
    /**
     * Checked by the file loop in uploadErrorLogs and by the retry loop in ErrorLogPushTask;
     * clearing it stops both after the current step.
     */
    boolean running=true;

    private int corePoolSize = 3;
    private int maxPoolSize = 4;
    private int keepAliveSeconds = 10;
    /**
     * The queue holds at most maxPoolSize tasks, so with 4 threads busy and 4 tasks queued a
     * further execute throws RejectedExecutionException, which pushErrorLogs catches.
     */
    private BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>(maxPoolSize);
    Executor executor = new ThreadPoolExecutor(corePoolSize,
            maxPoolSize,
            keepAliveSeconds,
            TimeUnit.SECONDS,
            taskQueue);

    /**
     * A soft reference lets the push task reach the uploader without keeping it alive; it is
     * replaced only when empty or cleared, so a later construction does not displace a live
     * uploader.
     */
    static SoftReference<ErrorLogUploader> instance = null;
    private byte state=-1;
    static PowerManager.WakeLock wakeLock=null;

    /**
     * Builds the S3 transfer utility, network policy and semaphores against the application
     * context; each new uploader gets its own pushPermit and uploadPermits.
     */
    ErrorLogUploader(Context context) {
        this.context = context;
        running=true;
        if (transferUtility == null) {
            transferUtility = new TransferUtility(getS3Client(this.context.getApplicationContext()), this.context.getApplicationContext());
        }
        if (networkChecker == null) {
            networkChecker = new NetworkPolicy(this.context.getApplicationContext());
        }
        if (pushPermit == null) {
            pushPermit = new Semaphore(1);
        }
        if (uploadPermits == null) {
            uploadPermits = new Semaphore(maxUploadSlots);
        }
        if (instance == null || instance.get() == null) {
            instance = new SoftReference<>(this);
        }
        state = 0x01;
    }

    /**
     * Returns null when no uploader was built yet or the soft reference has been cleared.
     */
    static ErrorLogUploader getInstance() {
        SoftReference<ErrorLogUploader> instanceReference = instance;
        if (instanceReference != null) {
            return instanceReference.get();
        }
        return null;
    }

    /**
     * Returns false only when the network check passes and no error log file exists; it returns
     * true when a push is already pending, when the network check fails, and when logs exist, even
     * if the executor rejected the task.
     */
    final boolean pushErrorLogs() {

        synchronized (checkLock){
            // pushPermit is taken here before a push task is queued, and the task holds it for its
            // whole run, so a failed take means one is queued or busy and no second task is queued.
            if (!pushPermit.tryAcquire()) {
                return true;
            }

            // When this check fails the permit is returned at once, so a later call can try again.
            if (networkChecker.canUseMobileData(false)) {
                String destDir = AppConfig.logDir + File.separator + ".";
                File dir = new File(destDir);
                File[] files = dir.listFiles();
                boolean isErrorLogsAvailable = false;

                if (files != null) {
                    for (File file : files) {
                        if (file.isFile()) {
                            String filename = file.getName();
                            if (filename.startsWith("errorLog_") && filename.endsWith(".txt")) {
                                isErrorLogsAvailable = true;
                                break;
                            }
                        }
                    }
                }
                if (isErrorLogsAvailable) {
                    try {
                        // The task receives the permit and releases it in its finally block, so
                        // the permit stays taken until the whole upload run ends.
                        ErrorLogPushTask task = new ErrorLogPushTask(pushPermit);
                        task.executeOnExecutor(executor, new Long[]{0L});
                    } catch (RejectedExecutionException e) {
                        e.printStackTrace();
                        // The task never ran, so the permit must be returned here or every later
                        // push would report one as pending.
                        pushPermit.release();
                    }
                } else {
                    pushPermit.release();
                }
                return isErrorLogsAvailable;
            } else {
                pushPermit.release();
                return true;
            }
        }

    }

    /**
     * Counts files matching the same errorLog_*.txt pattern as the upload pass; it returns 0 when
     * the directory is missing or cannot be listed.
     */
    static int countErrorLogs(){
        String destDir = AppConfig.logDir + File.separator + ".";
        File dir = new File(destDir);
        File[] files = dir.listFiles();
        int c=0;
        if (files == null) {
            return c;
        }
        for (File file : files) {
            if (file.isFile()) {
                String filename = file.getName();
                if (filename.startsWith("errorLog_") && filename.endsWith(".txt")) {
                    c++;
                }
            }
        }
        return c;
    }

    /**
     * Returns 0 when the pass succeeded and no error logs remain, 1 when it succeeded but matching
     * files are still there, -2 when the network check or bucket check stopped it, and -3 when an
     * exception or missing class stopped it; an unlistable directory gives 0.
     */
    private byte uploadErrorLogs() {
        String destDir = AppConfig.logDir + File.separator + ".";
        File dir = new File(destDir);
        uploadedFlag[0]=false;
        File[] files = dir.listFiles();
        if(files==null){
            return 0;
        }
        byte ret=0;
        File file;
        // Files are taken in listFiles order, and the pass stops early once running is cleared.
        for (int i = 0, j=files.length; i < j && running; ++i) {
            file = files[i];
            if (file.isFile()) {
                String filename = file.getName();
                if (filename.startsWith("errorLog_") && filename.endsWith(".txt")) {
                    try {

                        long prev=file.length();
                        // Files over 150000 bytes are never sent, so they stay in the directory
                        // and make the pass return 1.
                        if(prev>150000){
                            continue;
                        }
                        // Each candidate costs a 10-second wait, so a pass over five small files
                        // takes at least 50 seconds before the final wait.
                        Thread.sleep(10000);// skip the file if it is still being written
                        if(prev!=file.length()){
                            continue;
                        }

                        // Blocks while five transfers are outstanding, until a listener returns a
                        // permit.
                        uploadPermits.acquire();
                        boolean isBucketConfigured = !"exceptioninfobucket".equalsIgnoreCase("null");
                        // No transfer was started, so the permit just taken is given back before
                        // stopping with -2.
                        if (!networkChecker.canUseMobileData(false) || !isBucketConfigured) {
                            releaseUploadPermit();
                            ret=-2;
                            break;
                        }

                        if (transferUtility != null) {
                            String eventLogFile = file.getName();
                            TransferObserver observer = transferUtility.upload("exceptioninfobucket", eventLogFile, file);//push errorLogs files
                            // The listener gets the file so it can delete it after a completed
                            // upload and report its size.
                            observer.setTransferListener(new UploadListener(this, observer.getId(), file));
                        }
                        // An InterruptedException skips this line and leaves ret unchanged, so the
                        // file is simply passed over.
                        ret= 0;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (NoClassDefFoundError e) {
                        e.printStackTrace();
                        releaseUploadPermit();
                        ret=-3;
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        releaseUploadPermit();
                        ret=-3;
                        break;
                    }
                }
            }
        }
        // wait for pending uploads; cancel them if no progress is made for a while
        int ap=uploadPermits.availablePermits();
        int c=0;
        int pc=ap;
        // Polls every 10 seconds; after more than six polls in a row with no change in free
        // permits (about 70 seconds) it cancels all uploads, and the resulting CANCELED states
        // make the listeners return their permits. Example: with ap stuck at 3, the seventh
        // unchanged poll triggers the cancel.
        while(ap!=maxUploadSlots) {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ap=uploadPermits.availablePermits();
            if(ap==pc){
                c++;
                if(c>6){
                    transferUtility.cancelAllWithType(TransferType.UPLOAD);
                    c=0;
                }
            }else{
                pc=ap;
                c=0;
            }
        }
        // A second scan tells a fully drained directory (0) from one that still holds logs (1),
        // such as oversized, growing or failed files.
        if(ret==0) {
            boolean isErrorLogsAvailable = false;
            files = dir.listFiles();
            if (files != null) {
                for (File logFile : files) {
                    if (logFile.isFile()) {
                        String filename = logFile.getName();
                        if (filename.startsWith("errorLog_") && filename.endsWith(".txt")) {
                            isErrorLogsAvailable = true;
                            break;
                        }
                    }
                }
            }
            if (isErrorLogsAvailable) {
                return 1;
            }
        }
        return ret;
    }

    /**
     * Tracks one transfer; the done flag ensures its permit is released only once, even if both
     * onError and a FAILED state are reported.
     */
    final class UploadListener implements TransferListener {
        private ErrorLogUploader outer=ErrorLogUploader.this;
        private ErrorLogUploader owner = null;
        private AtomicBoolean done = new AtomicBoolean(false);
        private int transferId = -1;
        private File file = null;

        UploadListener(ErrorLogUploader owner, int transferId, File file) {
            this.owner = owner;
            this.transferId = transferId;
            this.file = file;
        }

        @Override
        public final void onError(int uploadId, Exception exception) {

            if (done.compareAndSet(false, true)) {
                owner.releaseUploadPermit();
            }
        }

        @Override
        public final void onProgressChanged(int uploadId, long current, long total) {

        }

        @Override
        public final void onStateChanged(int uploadId, TransferState state) {
            // On completion the file is reported and deleted; file.length is read before the
            // delete so the event carries the uploaded size.
            if (state.equals(TransferState.COMPLETED)) {
                if (done.compareAndSet(false, true)) {
                    if (file != null) {
                        if(!file.getName().contains("eventAcc")) {
                            owner.uploadedFlag[0] = true;
                        }
                        UserConfig userConfig = UserConfig.getInstance();
                        float enableErrorInfoNotification = 1.0f;
                        if (userConfig != null) {
                            // Without a UserConfig the notification stays enabled; otherwise it
                            // follows the fifth threshold value, and only exactly 1.0 enables it.
                            enableErrorInfoNotification = userConfig.thresholds[4];
                        }
                        if (DriverMonitor.eventCallback != null && enableErrorInfoNotification == 1.0) {
                            DriverMonitor.fireEvent(-401, (int) file.length(), 2);
                        }
                        if (file != null) {
                            file.delete();
                            file = null;
                        }
                    }
                    owner.releaseUploadPermit();
                }
            } else if (state.equals(TransferState.FAILED) || state.equals(TransferState.CANCELED)) {
                if (done.compareAndSet(false, true)) {
                    owner.releaseUploadPermit();
                }
            }
        }
    }

    /**
     * Releases are serialized under releaseLock; a null semaphore makes this a no-op.
     */
    private void releaseUploadPermit() {
        synchronized (releaseLock){
            if (uploadPermits != null) {
                uploadPermits.release();
            }
        }

    }

    /**
     * Builds the S3 client once and caches it, together with the Cognito credentials provider, in
     * fields.
     */
    private AmazonS3Client getS3Client(Context context) {

        if (s3Client == null) {
            ClientConfiguration clientConfiguration = new ClientConfiguration().withProtocol(Protocol.HTTPS).withConnectionTimeout(50000).withMaxErrorRetry(4).withMaxConnections(10);
            clientConfiguration.setConnectionTimeout(50000);
            clientConfiguration.setMaxErrorRetry(4);
            clientConfiguration.setSocketTimeout(500000);
            clientConfiguration.setProtocol(Protocol.HTTPS);
            // On KitKat and older, HttpsURLConnection gets TlsSocketFactory as its default socket
            // factory; a failure here is only printed and setup continues.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                try {
                    HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Context appContext = context.getApplicationContext();
            if (credentialsProvider == null) {
                appContext = appContext.getApplicationContext();
                // When the system property is set, an identity client in EU_WEST_1 with anonymous
                // credentials is pointed at that endpoint and used by the credentials provider.
                String cognitoEndpoint = System.getProperty("dalladex.lib.cognitoEndpoint");
                if (cognitoEndpoint != null) {
                    AmazonCognitoIdentityClient identityClient = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials(), new ClientConfiguration());
                    identityClient.setRegion(Region.getRegion(Regions.EU_WEST_1));
                    identityClient.setEndpoint(cognitoEndpoint);
                    credentialsProvider = new CognitoCachingCredentialsProvider(appContext, null, identityPoolId, null, null, identityClient, null);
                } else {
                    credentialsProvider = new CognitoCachingCredentialsProvider(appContext, identityPoolId, Regions.EU_WEST_1);// Using identityPoolId and region for s3 client
                }
            }
            s3Client = new AmazonS3Client(credentialsProvider, clientConfiguration);
            String s3Endpoint = System.getProperty("dalladex.lib.s3Endpoint");
            // An optional system property overrides the S3 endpoint after the client is built.
            if (s3Endpoint != null) s3Client.setEndpoint(s3Endpoint);
        }
        return s3Client;
    }

    /**
     * Runs one upload run on the executor's thread, holding the push permit from pushErrorLogs
     * until it ends.
     */
    final static class ErrorLogPushTask extends AsyncTask<Long, Void, Void> {

        // The permit taken in pushErrorLogs, released when this task ends.
        private final Semaphore permit;

        private ErrorLogPushTask(Semaphore permit){
            this.permit = permit;
        }

        @Override
        protected Void doInBackground(Long... params) {

            Thread.currentThread().setName("pushThread-ErrorInfoWrite");
            ErrorLogUploader instance = ErrorLogUploader.getInstance();
            // With no uploader left the permit is returned at once, so later pushes are not
            // blocked.
            if (instance == null) {
                permit.release();
                return null;
            }
            // A wake lock is created only when none is held, so an already held shared lock is
            // reused.
            boolean isWLNew = wakeLock == null || (wakeLock != null && !wakeLock.isHeld());
            if (isWLNew) {
                try {
                    PowerManager powerManager = (PowerManager) instance.context.getSystemService(Context.POWER_SERVICE);
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AmazonErrorInfoWrite");
                    if (wakeLock != null) {
                        if (!wakeLock.isHeld()) {
                            wakeLock.acquire();
                        }
                    }
                    wakeLock.isHeld();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Clearing the field makes releaseWakeLock skip a lock that may not have been
                    // acquired.
                    wakeLock = null;
                }
            }
            // pushPermit was taken in pushErrorLogs; holding it makes pushErrorLogs report a push
            // in progress until the finally block below.
            try {

                byte c=0;
                byte ret=0;
                instance.uploadedFlag[0]=false;
                // Only -3 results are retried, up to five passes; 0, 1 and -2 end the loop at
                // once.
                while(c<5&&instance.running){
                    ret=instance.uploadErrorLogs();// retry while an upload pass aborts with an error
                    if(ret==-3){
                        c++;
                    }else{
                        break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                permit.release();
            }
            // Runs after the permit is released, so a new push may start before the shared wake
            // lock is dropped.
            releaseWakeLock();
            return null;
        }
    }

    /**
     * Releases the shared static wake lock if held and clears the field even when release throws,
     * so the next task creates a fresh lock.
     */
    static void releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                try {
                    wakeLock.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            wakeLock = null;
        }
    }
}
