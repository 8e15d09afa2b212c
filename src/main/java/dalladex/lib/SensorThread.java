/*
 * Runs a background loop that takes 9-value sensor samples from a SensorRingBuffer, splits them
 * into three 3-vectors for the native process-sensor library, and turns the flags it returns into
 * driving events (speed bump, harsh braking, harsh acceleration, cornering, anomaly, idling) and
 * statistics refreshed every ten seconds. Other threads talk to the loop through static state: a
 * lock-guarded pending event code, parameter and reset flag, plus two atomics for the mount value
 * and long-term reset requests. The constructor must run before run, since it creates those
 * atomics when they are null. run initialises a native handle and loops until requestStop or an
 * interrupt. Then shutdownSensor drains the buffer, destroys the handle and calls reset, which
 * clears the statics.
 */
package dalladex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One instance drives one native sensor handle; its constructor clears the shared pending-event
 * statics, so anything queued before a new instance is built is dropped.
 */
final class SensorThread extends Thread {
	/**
	 * Set after every native analysis call to whether the result status was 0; static so other
	 * classes can read it without a reference to the thread.
	 */
	static AtomicBoolean analysisValid = new AtomicBoolean(false);
	/**
	 * Guards pendingEventCode, pendingEventParam and resetPending, which setPendingEvent and
	 * flagPendingReset write and the statistics block of run reads and clears.
	 */
	private static final Object lock = new Object();
	/**
	 * -1 means nothing is queued; run hands the value to getStdDev once and then puts -1 back.
	 */
	private static int pendingEventCode = -1;
	private static int pendingEventParam = -1;
	private static boolean resetPending = false;
	/**
	 * Holds 1 when either mount option in AppConfig is on, else 0; run passes it to setDeviceMount
	 * once, and only when it is 1.
	 */
	private static AtomicInteger mountState = null;
	/**
	 * Raised by requestLtReset; run consumes it at the start of the next iteration by resetting
	 * the native long-term state and zeroing intervalCounter.
	 */
	private static AtomicBoolean ltResetRequested = null;
	private boolean initialized = false;
	/**
	 * Iterations between mounting checks; if each iteration takes about 20 ms, 15000 iterations is
	 * about 300 s.
	 */
	private final int analysisInterval = 15000;
	private boolean running = false;
	private boolean sensorReady = false;
	/**
	 * Status out-parameter of analyzeProcessSensor; 0 is read as a valid analysis.
	 */
	private int[] analysisResult = new int[1];
	private CrashReporter crashHandler = null;
	private SensorRingBuffer sensorReader = null;
	private DrivingMotionTracker motionTracker = null;
	private ADASParams adasParams = null;
	private MotionDataBuffer eventLogger = null;
	private Context context = null;
	/**
	 * Native handle filled by initializeProcessSensor; updateThresholds skips the native call
	 * while element 0 is still 0.
	 */
	private long[] sensorHandle = new long[1];
	/**
	 * When adasParams is present the order is braking, cornering, grace over posted limit, upper
	 * speed limit, acceleration; otherwise the values come from position, with slot 4 reusing
	 * position[0].
	 */
	private float[] inertialThresholds = new float[5];
	/**
	 * Filled by DrivingMotionTracker.pushSensorData; its first four values can seed the
	 * thresholds, and [0] and [1] are also sent to TripStore.setUcThresholds.
	 */
	private float[] position = new float[10];

	/**
	 * The atomics are created only when null, so they carry over between instances until reset
	 * nulls them. eventLogger starts null on a new instance, so every instance gets a fresh
	 * MotionDataBuffer.
	 */
	SensorThread(SensorRingBuffer sensorReader, DrivingMotionTracker motionTracker, Context context, ADASParams adasParams) {
		this.crashHandler = CrashReporter.getInstance();
		this.sensorReader = sensorReader;
		this.motionTracker = motionTracker;
		this.adasParams = adasParams;
		resetPending = false;
		pendingEventCode = -1;
		pendingEventParam = -1;
		this.context = context;
		if(mountState == null) {
			mountState = new AtomicInteger(0);
			mountState.set(0);
		}
		if(ltResetRequested == null) {
			ltResetRequested = new AtomicBoolean(false);
			ltResetRequested.set(false);
		}
		if(eventLogger == null) {
			eventLogger = new MotionDataBuffer();
		}
	}

	@Override
	public final void run() {
		// setDefaultUncaughtExceptionHandler is process-wide, so the crash reporter also receives
		// uncaught exceptions from other threads.
		Thread.setDefaultUncaughtExceptionHandler(this.crashHandler);
		this.running = true;
		// Scratch arrays are made once per run and reused on every iteration; the one-element
		// arrays act as out-parameters for the native and tracker calls.
		float[] sensorVector = new float[9];
		long[] timestamp = new long[1];
		float[] accelData = new float[3];
		float[] gyroData = new float[3];
		float[] magData = new float[3];
		float[] analysisFeatures = new float[40];
		float[] detectionValues = new float[20];
		float[] statsBuffer = new float[10];
		boolean[] spikeDetected = new boolean[1];
		boolean[] gyroSpikeA = new boolean[1];
		boolean[] gyroSpikeB = new boolean[1];
		boolean[] gyroSpikeC = new boolean[1];
		boolean[] gyroSpikeD = new boolean[1];
		boolean[] gyroSpikeE = new boolean[1];
		float[] gyroValueA = new float[1];
		float[] gyroValueB = new float[1];
		float[] gyroValueC = new float[1];
		float[] gyroValueD = new float[1];
		boolean[] gyroFlagA = new boolean[1];
		float[] gyroValueE = new float[1];
		float[] gyroValueF = new float[1];
		float[] gyroValueG = new float[1];
		float[] gyroValueH = new float[1];
		float[] gyroValueI = new float[1];
		float[] driverBuffer = new float[20];
		int[] driverStateA = new int[1];
		boolean[] driverStateB = new boolean[1];
		String[] rideInfoBuffer = new String[5];
		// Defaults used when adasParams is null: every detector on, no media-suppression flags,
		// and -1 for resolution and video index.
		boolean enableUserConfigFetch = true;
		boolean enableHarshAcceleration = true;
		boolean enableHarshBraking = true;
		boolean enableHarshCornering = true;
		boolean enableAnomaly = true;
		byte harshAccelerationResolution = -1;
		byte harshBrakingResolution = -1;
		byte corneringResolution = -1;
		byte anomalyResolution = -1;
		int harshAccelerationVideoIndex = -1;
		int harshBrakingVideoIndex = -1;
		int corneringVideoIndex = -1;
		int anomalyVideoIndex = -1;
		boolean harshAccelerationNoMediaFlag = false;
		boolean harshBrakingNoMediaFlag = false;
		boolean corneringNoMediaFlag = false;
		boolean anomalyNoMediaFlag = false;
		if(this.adasParams != null) {
			enableUserConfigFetch = this.adasParams.enableUserConfigFetch;
			enableHarshAcceleration = this.adasParams.enableHarshAcceleration;
			harshAccelerationResolution = this.adasParams.harshAccelerationResolution;
			harshAccelerationVideoIndex = this.adasParams.harshAccelerationVideoIndex;
			harshAccelerationNoMediaFlag = this.adasParams.harshAccelerationNoMediaFlag;
			enableHarshBraking = this.adasParams.enableHarshBraking;
			harshBrakingResolution = this.adasParams.harshBrakingResolution;
			harshBrakingVideoIndex = this.adasParams.harshBrakingVideoIndex;
			harshBrakingNoMediaFlag = this.adasParams.harshBrakingNoMediaFlag;
			enableHarshCornering = this.adasParams.enableHarshCornering;
			corneringResolution = this.adasParams.corneringResolution;
			corneringVideoIndex = this.adasParams.corneringVideoIndex;
			corneringNoMediaFlag = this.adasParams.corneringNoMediaFlag;
			enableAnomaly = this.adasParams.enableAnomaly;
			anomalyResolution = this.adasParams.anomalyResolution;
			anomalyVideoIndex = this.adasParams.anomalyVideoIndex;
			anomalyNoMediaFlag = this.adasParams.anomalyNoMediaFlag;
		}

		// The mount value is 1 when either AppConfig mount option is set; it goes to native init
		// here and to setDeviceMount in the loop.
		int detectedMount = 0;
		if(AppConfig.mountSensorEnabled || AppConfig.altMountEnabled) {
			detectedMount = 1;
		}
		mountState.set(detectedMount);
		ltResetRequested.set(false);
		boolean isCar = false;
		// The comparison ignores case, so "Car" or "CAR" also select the car mode passed to native
		// init.
		if(AppConfig.vehicleType.equalsIgnoreCase("car")) {
			isCar = true;
		}
		// These stay at -1 until pushDetectionData first fills them.
		gyroValueA[0] = -1.0F;
		gyroValueB[0] = -1.0F;
		gyroValueC[0] = -1.0F;
		// Thresholds are seeded from the tracker's values first, so they still hold something when
		// adasParams is null.
		DrivingMotionTracker.pushSensorData(this.position);
		this.inertialThresholds[0] = this.position[0];
		this.inertialThresholds[1] = this.position[1];
		this.inertialThresholds[2] = this.position[2];
		this.inertialThresholds[3] = this.position[3];
		this.inertialThresholds[4] = this.position[0];
		if(this.adasParams != null) {
			this.inertialThresholds[0] = this.adasParams.brakingThreshold;
			this.inertialThresholds[1] = this.adasParams.corneringThreshold;
			this.inertialThresholds[2] = this.adasParams.graceOverPostedSpeedLimitThreshold;
			this.inertialThresholds[3] = this.adasParams.upperSpeedLimitThreshold;
			this.inertialThresholds[4] = this.adasParams.accelerationThreshold;
		}
		boolean calibrateFlag = !AppConfig.calibrationDisabled;
		// The native handle is written into sensorHandle; only status 0 marks the sensor ready,
		// and otherwise run skips the loop and returns without calling shutdownSensor.
		int initStatus = NativeLMLibFunc.initializeProcessSensor(this.sensorHandle, detectedMount, 1, isCar ? 1 : 0, this.inertialThresholds, (calibrateFlag ? 1 : 0));
		if(initStatus == 0) {
			this.sensorReady = true;
		}
		if(this.adasParams != null) {
			// Sends the thresholds to native and sends position[0] and position[1] to TripStore.
			this.updateThresholds();
		}
		// Records that shutdownSensor already ran inside the loop, so the code after the loop does
		// not run it a second time.
		int interruptedFlag = 0;
		if(this.sensorReady) {
			// Starting 200000 ms in the past makes the first ten-second check pass at once, once
			// the 100-iteration warm-up is over; at currentTime 5000, timeSinceEvent is 205000,
			// well above 10000.
			long lastEventTime = -200000L;
			long lastUpdateTime = lastEventTime;
			long cycleCount = 0L;
			// With 0, the first elapsedMs equals the current uptime, so the first iteration never
			// sleeps.
			long lastLoopTime = 0L;
			// Drops to 0 after the first setDeviceMount call, so the mount value is sent at most
			// once per run.
			int mountCheckInit = 1;
			int intervalCounter = 0;
			// Each counter counts iterations since its detector last fired; the detectors require
			// more than 100 (the anomaly detector 2500 and 700) as a debounce.
			int bumpCounter = 0;
			int brakeCounter = 0;
			int anomalyCounter = 0;
			int accelCounter = 0;
			int corneringCounter = 0;
			int anomalyAltCounter = 0;
			// Previous flag values, so each detector reacts only on a false-to-true edge and not
			// on every sample of a long spike.
			boolean prevBumpState = false;
			boolean prevBrakeState = false;
			boolean prevAccelState = false;
			boolean prevCorneringState = false;
			boolean prevAnomalyState = false;

			while(this.running) {
				try {
					// Thread.interrupted clears the flag. shutdownSensor ends in reset, which
					// clears running, so the continue leaves the loop.
					if(Thread.interrupted()) {
						this.shutdownSensor(this.sensorHandle);
						interruptedFlag = 1;
						continue;
					}
					// compareAndSet(1, 1) tests for the value 1 without changing it.
					if(mountState != null && mountState.compareAndSet(1, 1) && mountCheckInit != 0) {
						NativeLMLibFunc.setDeviceMount(this.sensorHandle, mountState.get());
						mountCheckInit = 0;
					}
					if(ltResetRequested != null && ltResetRequested.get()) {
						NativeLMLibFunc.resetLTProcessSensor(this.sensorHandle);
						ltResetRequested.set(false);
						intervalCounter = 0;
					}
					// This is true only on the iteration where cycleCount equals 1000, so user
					// thresholds are re-read from the tracker once per run, after warm-up.
					if(cycleCount == 1000L && enableUserConfigFetch) {
						boolean configMode = AppConfig.logSensorFlag;
						DrivingMotionTracker.pushSensorData(this.position);
						this.inertialThresholds[0] = this.position[0];
						this.inertialThresholds[1] = this.position[1];
						this.inertialThresholds[2] = this.position[2];
						this.inertialThresholds[3] = this.position[3];
						this.inertialThresholds[4] = this.position[0];
						this.updateThresholds();
						TripStore tripStore = TripStore.getDefaultInstance();
						if(tripStore != null) {
							tripStore.setUcThresholds(this.position[0], this.position[1]);
						}
					}
					// Pacing: if under 20 ms have passed and fewer than 2 samples are waiting,
					// sleep the rest; with 7 ms elapsed and 1 queued, it sleeps 13 ms. A backlog
					// of 2 or more is processed without sleeping.
					long currentTime = SystemClock.elapsedRealtime();
					long elapsedMs = currentTime - lastLoopTime;
					if(elapsedMs < 0L) {
						// A negative gap is replaced by the uptime itself, which is large enough
						// to skip the sleep.
						elapsedMs = currentTime;
					}
					int bufferSize = this.sensorReader.size();
					if(elapsedMs < 20L && bufferSize < 2) {
						Thread.sleep(20L - elapsedMs);
					}
					lastLoopTime = SystemClock.elapsedRealtime();
					// Sample slots 0-2, 3-5 and 6-8 are copied into the three vectors below in
					// that order.
					this.sensorReader.take(sensorVector, timestamp);
					accelData[0] = sensorVector[0];
					accelData[1] = sensorVector[1];
					accelData[2] = sensorVector[2];
					gyroData[0] = sensorVector[3];
					gyroData[1] = sensorVector[4];
					gyroData[2] = sensorVector[5];
					magData[0] = sensorVector[6];
					magData[1] = sensorVector[7];
					magData[2] = sensorVector[8];
					long sensorTime = timestamp[0];
					// Each out-flag is cleared first, so every iteration starts from false.
					spikeDetected[0] = false;
					gyroSpikeA[0] = false;
					gyroSpikeB[0] = false;
					gyroSpikeC[0] = false;
					gyroSpikeD[0] = false;
					gyroSpikeE[0] = false;
					// gyroSpikeD is passed before gyroSpikeC; the detectors below read the flags
					// by these local names, so keep that pairing when editing the call.
					NativeLMLibFunc.analyzeProcessSensor(accelData, gyroData, magData, DrivingMotionTracker.calibrated, AppConfig.useHeadingCorrection, 3, sensorTime, sensorTime, sensorTime, this.sensorHandle, 
							analysisFeatures, spikeDetected, gyroSpikeA, gyroSpikeB, gyroSpikeD, gyroSpikeC, gyroSpikeE, this.analysisResult);
					analysisValid.set(this.analysisResult[0] == 0);
					if(this.eventLogger != null) {
						// Keeps a history of samples that encodeBuffer later serialises into each
						// event's props string.
						this.eventLogger.recordSample(accelData, sensorVector, analysisFeatures);
					}
					long timeSinceEvent = currentTime - lastEventTime;
					// If the clock reads earlier than lastEventTime, the gap is treated as 0 and
					// the base moved to now, so the ten-second wait starts again.
					if(timeSinceEvent < 0L) {
						timeSinceEvent = 0L;
						lastEventTime = currentTime;
					}
					// The statistics block runs at most once per 10 s, and only after the first
					// 100 iterations.
					if(this.sensorReady && timeSinceEvent > 10000L && cycleCount > 100L) {
						// Example: "13:05:09.250" gives (13*3600 + 5*60 + 9)*1000 + 250 =
						// 47109250.
						String timeStampFull = TimeFormats.timeStamp();
						String hour = timeStampFull.substring(0, 2);
						String min = timeStampFull.substring(3, 5);
						String sec = timeStampFull.substring(6, 8);
						String mSec = timeStampFull.substring(9, 12);
						// milliseconds since midnight, parsed from "HH:mm:ss.SSS"
						long frameId = Integer.valueOf(hour).intValue() * 3600;
						frameId += Integer.valueOf(min).intValue() * 60;
						frameId += Integer.valueOf(sec).intValue();
						frameId *= 1000;
						frameId += Integer.valueOf(mSec).intValue();
						// Refreshes the gyroValue out-parameters from the tracker; getStdDev and
						// recordSample below read them.
						DrivingMotionTracker.pushDetectionData(gyroValueA, gyroValueB, gyroValueC, gyroValueD, gyroFlagA, gyroValueE, gyroValueF, gyroValueG, gyroValueH, gyroValueI);
						this.motionTracker.runDetection(driverBuffer);
						boolean highSpeedStable = false;
						// True only when runDetection left driverBuffer[1] above 80 and
						// driverBuffer[0] at exactly 0.
						if(driverBuffer[1] > 80.0F && driverBuffer[0] == 0.0F) {
							highSpeedStable = true;
						}
						boolean stablePos = false;
						// Without the mount sensor, stablePos is always true, so invalidIdling
						// then depends only on driverStateB.
						if(AppConfig.mountSensorEnabled) {
							if(driverBuffer[1] > 80.0F && driverBuffer[0] == 0.0F) {
								stablePos = true;
							}
						} else {
							stablePos = true;
						}
						int drivingMode = DrivingMotionTracker.getDrivingState(driverStateA, driverStateB);
						boolean invalidIdling = false;
						if(stablePos && driverStateB[0]) {
							invalidIdling = true;
						}
						boolean autoSpeed = false;
						int eventCode;
						int eventParam;
						boolean resetFlag;
						// Takes and clears the queued values in one locked step, so each queued
						// event or reset reaches native only once; if setPendingEvent is called
						// twice between cycles, only the later pair is delivered.
						synchronized(lock) {
							eventCode = pendingEventCode;
							pendingEventCode = -1;
							eventParam = pendingEventParam;
							pendingEventParam = -1;
							resetFlag = resetPending;
							resetPending = false;
						}
						// autoSpeed needs driver state 0 or 1 together with driving mode 5.
						if((driverStateA[0] == 0 || driverStateA[0] == 1) && drivingMode == 5) {
							autoSpeed = true;
						}
						boolean debug = AppConfig.debugOverlay;
						// getStdDev writes detectionValues and statsBuffer; slots 0-4 and 9 of
						// statsBuffer are read below.
						NativeLMLibFunc.getStdDev(this.sensorHandle, eventCode, eventParam, resetFlag, frameId, gyroValueB[0], gyroValueA[0], gyroValueC[0], (int)gyroValueE[0], gyroValueG[0], (int)gyroValueF[0], detectionValues, statsBuffer, 
								invalidIdling, autoSpeed ? 1 : 0);
						float bumpiness = statsBuffer[0];
						float dGScore = statsBuffer[1];
						float bumpiness2 = statsBuffer[2];
						float bumpiness3 = statsBuffer[3];
						float bumpiness4 = statsBuffer[9];
						// The flag is 1 for invalid idling, 0 otherwise, and -1 whenever
						// speedAlertMode is 1.
						int rendeFlag = invalidIdling ? 1 : 0;
						if(AppConfig.speedAlertMode == 1) {
							rendeFlag = -1;
						}
						AppState appState = AppState.getInstance();
						if(AppConfig.sendAlerts && appState != null) {
							// Branch choice: a non-negative driver state other than 4 is passed
							// with 100; otherwise stablePos sends 0 and 94 with flag 1; otherwise
							// 2 and 0 with the computed flag.
							if(driverStateA[0] >= 0 && driverStateA[0] != 4) {
								appState.recordSample(true, frameId, gyroValueB[0], gyroValueA[0], gyroValueC[0], gyroValueE[0], gyroValueG[0], (float)driverStateA[0], 100.0F, detectionValues, statsBuffer, (byte)rendeFlag, (byte)drivingMode, highSpeedStable, driverStateB[0]);
							} else if(stablePos) {
								appState.recordSample(true, frameId, gyroValueB[0], gyroValueA[0], gyroValueC[0], gyroValueE[0], gyroValueG[0], 0.0F, 94.0F, detectionValues, statsBuffer, (byte)1, (byte)drivingMode, highSpeedStable, driverStateB[0]);
							} else {
								appState.recordSample(true, frameId, gyroValueB[0], gyroValueA[0], gyroValueC[0], gyroValueE[0], gyroValueG[0], 2.0F, 0.0F, detectionValues, statsBuffer, (byte)rendeFlag, (byte)drivingMode, highSpeedStable, driverStateB[0]);
							}
						}

						TripStore tripStore = TripStore.getDefaultInstance();
						if(tripStore != null) {
							// Mirrors statsBuffer slots 0, 1, 2, 3 and 9 into TripStore on every
							// statistics cycle.
							tripStore.bumpinessScore = statsBuffer[0];
							tripStore.speedRating = statsBuffer[1];
							tripStore.abcScore = statsBuffer[2];
							tripStore.tripRating = statsBuffer[3];
							tripStore.distractionRating = statsBuffer[9];
							int currentDemoIndex = this.motionTracker.sampleCount;
							// Analysis features 30-36 fill slots 0-6 as strings; slot 7 holds the
							// tracker's sample count.
							tripStore.sensorLongTermValues[0] = Float.toString(analysisFeatures[30]);
							tripStore.sensorLongTermValues[1] = Float.toString(analysisFeatures[31]);
							tripStore.sensorLongTermValues[2] = Float.toString(analysisFeatures[32]);
							tripStore.sensorLongTermValues[3] = Float.toString(analysisFeatures[33]);
							tripStore.sensorLongTermValues[4] = Float.toString(analysisFeatures[34]);
							tripStore.sensorLongTermValues[5] = Float.toString(analysisFeatures[35]);
							tripStore.sensorLongTermValues[6] = Float.toString(analysisFeatures[36]);
							tripStore.sensorLongTermValues[7] = Float.toString(currentDemoIndex);
						}

						if(statsBuffer[4] > 29.0F) {
							// Only sent once statsBuffer[4] exceeds 29, and the argument order is
							// slots 3, 1, 0, 2, 9, not buffer order.
							DriverMonitor.setThresholds(bumpiness3, dGScore, bumpiness, bumpiness2, bumpiness4);
						}
						lastEventTime = currentTime;
					}
					// If cycleCount ever overflows it restarts at 0, which re-arms the 100, 500
					// and 1000 iteration warm-up gates.
					cycleCount++;
					if(cycleCount < 0L) {
						cycleCount = 0L;
					}
					intervalCounter++;
					if(intervalCounter == analysisInterval) {
						intervalCounter = 0;
						float upState;
						// For finite features upState is features[34] * 9.8; 1.5 gives 14.7, below
						// 20, so Invalid_Mounting is reported, and -3 gives -29.4, which also
						// passes the -20 test below.
						upState = analysisFeatures[34] * 9.8F;
						upState += analysisFeatures[35] * 0.0F;
						upState += analysisFeatures[36] * 0.0F;
						if(upState < 20.0F) {
							String eventTimeStamp = TimeFormats.formatNow();
							// upState is truncated to an int for the report's event value; the
							// violation value is -1.
							this.reportEvent(false, eventTimeStamp, "Invalid_Mounting", "null", "null", (int) upState, -1, gyroValueA[0], gyroValueB[0], gyroValueE[0], gyroValueC[0], gyroValueF[0], gyroValueG[0], gyroData[0], gyroData[1], gyroData[2], 0.0F, 0.0F);
							DriverMonitor.fireEvent(-200, 0, 0);
							if(upState < -20.0F) {
								// The native long-term reset needs a RecordingManager but runs
								// whether or not it has a decoder thread.
								RecordingManager recordingManager = RecordingManager.getInstance();
								if(recordingManager != null) {
									if(recordingManager.decoderThread != null) {
										DecoderThread decoderThread = recordingManager.decoderThread;
										// device is mounted upside down: toggle the stored mirror setting
										SharedPreferences.Editor editor = decoderThread.preferences.edit();
										// A mirror value of 2 is stored as 0, and any other value
										// as 2.
										editor.putInt("pref_storeWifiExtractMirrorVal", decoderThread.getMirrorValue() == 2 ? 0 : 2);
										editor.putBoolean("pref_storeWifiExtractorConfFlag", true);
										editor.apply();
										// Set after apply, so the decoder thread learns that the
										// stored mirror settings changed.
										decoderThread.mirrorConfigChanged = true;
									}
									NativeLMLibFunc.resetLTProcessSensor(this.sensorHandle);
								}
							}
						}
						intervalCounter = 0;
					}
					bumpCounter++;
					// A bump needs the spike flag, features[3] of at least 0.25, and more than 500
					// iterations since start; the inner test adds a rising edge and over 100
					// iterations since the last bump.
					if(spikeDetected[0] && (double) analysisFeatures[3] >= 0.25D && cycleCount > 500L) {
						if(prevBumpState != spikeDetected[0] && bumpCounter > 100) {
							float localP = DrivingMotionTracker.getScore(gyroFlagA[0], gyroValueC[0], gyroValueD[0]);
							int currDrivingMode = DrivingMotionTracker.getDrivingState(driverStateA, driverStateB);
							// Reset as soon as the edge is accepted, whether or not the event is
							// reported.
							bumpCounter = 0;
							if(driverStateB[0] && localP <= 13.888889F) {
								DrivingMotionTracker.pushDetectionData(gyroValueA, gyroValueB, gyroValueC, gyroValueD, gyroFlagA, gyroValueE, gyroValueF, gyroValueG, gyroValueH, gyroValueI);
								if(!AppConfig.dashcamOnly && DriverMonitor.eventCallback != null && this.motionTracker != null) {
									float pitch = DrivingMotionTracker.getPitch();
									if(pitch == 1.0D) {
										DriverMonitor.fireEvent(-10, 0, 0);
									}
								}
								String eventTimeStamp = TimeFormats.formatNow();
								// Magnitude in thousandths: features[3] of 0.3 gives 300; o is
								// features[29] negated and truncated.
								int s = (int) (analysisFeatures[3] * 1000.0F);
								int o = (int) (analysisFeatures[29] * -1.0F);
								// Speed-bump reports keep the literal "null" as their media URL.
								String mediaURL = "null";
								if(AppConfig.videoEventsEnabled && AppConfig.videoEventsUpload) {
									this.loadRideInfo(rideInfoBuffer);
									String bumpNamePrefix = "eventVideoSpeedBump_" + rideInfoBuffer[0] + "_" + rideInfoBuffer[1] + "_" + rideInfoBuffer[2] + "_";
									AppConfig.getInstance();
								}
								String props = "null";
								if(this.eventLogger != null) {
									props = this.eventLogger.encodeBuffer("speedbump", eventTimeStamp, gyroValueB[0], gyroValueA[0], gyroValueE[0]);
								}
								this.reportEvent(false, eventTimeStamp, "Speed-Bump", mediaURL, props, s, o, gyroValueA[0], gyroValueB[0], gyroValueE[0], gyroValueC[0], gyroValueF[0], gyroValueG[0], gyroData[0], gyroData[1], gyroData[2], currDrivingMode, driverStateA[0]);
							}
							// Also reached when the driver-state or score test fails, so the next
							// bump must wait another 100 iterations.
							bumpCounter = 0;
						}
					}
					// Updated on every iteration, so the rising-edge tests compare with the
					// previous sample only.
					prevBumpState = spikeDetected[0];
					long timeSinceLastUpdate = currentTime - lastUpdateTime;
					if(timeSinceLastUpdate < 0L) {
						timeSinceLastUpdate = 0L;
						lastUpdateTime = currentTime;
					}
					// Speed-drop checks run at most once per 10 s, after more than 1000
					// iterations.
					if(timeSinceLastUpdate > 10000L && cycleCount > 1000L) {
						SpeedMonitor speedMonitor = SpeedMonitor.getInstance();
						if(speedMonitor != null) {
							boolean valid = true;
							// An enabled speed alert with a non-zero option blocks this check.
							if(AppConfig.speedAlertEnabled && AppConfig.speedAlertOption != 0) {
								valid = false;
							}
							// Needs a confirmed stop and more than 4 s since tripStartTime;
							// overwriting tripStartTime makes the next check wait again.
							if(speedMonitor.stoppedConfirmed && valid && (int) ((currentTime - speedMonitor.tripStartTime) / 1000L) > 4) {
								speedMonitor.tripStartTime = currentTime;
								int[] endSpeed = new int[1];
								// Returns the drop rate; endSpeed[0] receives a signed value whose
								// sign picks the event path below.
								float psi = speedMonitor.getSpeedDropRate(7, endSpeed, 14.0F);
								SpeedMonitor.fillAlertFields(speedMonitor.speedBuffer);
								float startSpeed = speedMonitor.speedBuffer[0];
								float lastSpeed = speedMonitor.speedBuffer[8];
								// speeds are scaled to m/s (0.447) with a 30% margin
								if(psi > (lastSpeed < startSpeed ? lastSpeed : startSpeed) * 0.447F * 1.3F) {
									if(endSpeed[0] > 0 && psi > lastSpeed * 0.447F * 1.3F) {
										AppConfig appConfig = AppConfig.getInstance();
										if(appConfig != null) {
											appConfig.sendSpeedEventTimed(1, psi, psi, endSpeed[0], (int) Math.abs(psi * 1000.0F));
										}
									} else if(endSpeed[0] < 0 && psi > startSpeed * 0.447F * 1.3F) {
										AppConfig appConfig = AppConfig.getInstance();
										if(appConfig != null) {
											appConfig.sendSpeedEvent(1, psi, psi, endSpeed[0], (int) Math.abs(psi * 1000.0F));
										}
									}
								}
							}
						}
						lastUpdateTime = currentTime;
					}
					brakeCounter++;
					// Harsh braking: needs a rising edge of gyroSpikeA, more than 500 iterations
					// since start, the detector enabled, and over 100 iterations since the last
					// braking event.
					if(gyroSpikeA[0] && cycleCount > 500L && enableHarshBraking) {
						if(prevBrakeState != gyroSpikeA[0] && brakeCounter > 100) {
							this.motionTracker.runDetection(driverBuffer);
							boolean stableMotionCheck = true;
							boolean threshCheck = false;
							// Without the mount sensor, the stability test stays true and the
							// threshold suppression stays false.
							if(AppConfig.mountSensorEnabled) {
								if(driverBuffer[1] > 80.0F && driverBuffer[0] == 0.0F) {
									stableMotionCheck = true;
								} else {
									stableMotionCheck = false;
								}
								float maxGYAccel = DrivingMotionTracker.getRecentMaxValue();
								// Suppresses the event when the recent maximum is at least 0 and
								// below 2.777778 and shouldReport(9) is false.
								if(maxGYAccel < 2.777778F && maxGYAccel >= 0.0F && !this.shouldReport(9)) {
									threshCheck = true;
								}
							}
							int drivingMode = DrivingMotionTracker.getDrivingState(driverStateA, driverStateB);
							int[] indicateDir = new int[1];
							// Returns the event magnitude and writes a direction into
							// indicateDir[0]; both go into the report and the media name.
							float s = DrivingMotionTracker.getStatisticValue(indicateDir);
							boolean extremeCurrent = false;
							if(s > 0.0F) {
								// With a braking threshold of 10, s must reach 2.2361112 to count;
								// a non-positive s defers to DriverMonitor.configPending.
								if(s < this.inertialThresholds[0] * 0.22361112F) {
									extremeCurrent = false;
								} else {
									extremeCurrent = true;
								}
							} else {
								extremeCurrent = DriverMonitor.configPending;
							}
							if(driverStateB[0] && stableMotionCheck && !threshCheck && extremeCurrent) {
								brakeCounter = 0;
								AppConfig appConfig = AppConfig.getInstance();
								// When an AppConfig instance exists, only sendSpeedEvent is
								// called; the callback, upload and reportEvent path runs only in
								// the else branch.
								if(appConfig != null) {
									appConfig.sendSpeedEvent(0, analysisFeatures[5], analysisFeatures[29], indicateDir[0], (int) Math.abs(s * 1000.0F));
									brakeCounter = 0;
									anomalyCounter = 0;
								} else {
									// Magnitude in thousandths: features[5] of -0.42 gives 420.
									int o = (int) Math.abs(analysisFeatures[5] * 1000.0F);
									anomalyCounter = 0;
									DrivingMotionTracker.pushDetectionData(gyroValueA, gyroValueB, gyroValueC, gyroValueD, gyroFlagA, gyroValueE, gyroValueF, gyroValueG, gyroValueH, gyroValueI);
									if(DriverMonitor.eventCallback != null && this.motionTracker != null) {
										float pitch = DrivingMotionTracker.getPitch();
										if(pitch == 1.0D) {
											DriverMonitor.fireEvent(-40, 0, o);
										}
									}
									String eventTimeStamp = TimeFormats.formatNow();
									int oaa = (int) (analysisFeatures[29] * -1.0F);
									String mediaURL = "null";
									if(AppConfig.videoEventsEnabled && AppConfig.videoEventsUpload && !harshBrakingNoMediaFlag) {
										this.loadRideInfo(rideInfoBuffer);
										String bumpNamePrefix = "eventVideoHarshBraking_" + rideInfoBuffer[0] + "_" + rideInfoBuffer[1] + "_" + rideInfoBuffer[2] + "_";
										bumpNamePrefix += (int) Math.abs(s * 1000.0F);
										bumpNamePrefix = bumpNamePrefix + "_" + indicateDir[0] + "_";
										appConfig = AppConfig.getInstance();
										if(appConfig != null && this.adasParams != null) {
											// The clip length is the configured past duration plus
											// the future duration.
											int eventPlaybackTime = this.adasParams.harshBrakingEVPastDuration + this.adasParams.harshBrakingEVFutureDuration;
											mediaURL = appConfig.uploadEvent(eventPlaybackTime, bumpNamePrefix, this.adasParams.harshBrakingEVPastDuration, eventTimeStamp, "null", "Harsh-Braking", o, oaa, gyroValueB[0], gyroValueA[0], gyroValueE[0], harshBrakingResolution, harshBrakingVideoIndex);
										}
									}

									String props = "null";
									if(this.eventLogger != null) {
										props = this.eventLogger.encodeBuffer("harshbraking", eventTimeStamp, gyroValueB[0], gyroValueA[0], gyroValueE[0]);
									}
									// uploadEvent returning "null" means no clip; any other value
									// is a relative path, so the base URL is prepended.
									boolean reportVideo = mediaURL.compareTo("null") != 0;
									if(reportVideo) {
										mediaURL = Defaults.baseUrl + mediaURL;
									}
									// Passes true as the first argument, as the acceleration and
									// cornering reports also do; the speed-bump, anomaly and
									// idling reports pass false.
									this.reportEvent(true, eventTimeStamp, "Harsh-Braking", mediaURL, props, o, oaa, gyroValueA[0], gyroValueB[0], gyroValueE[0], gyroValueC[0], gyroValueF[0], gyroValueG[0], gyroData[0], gyroData[1], gyroData[2], drivingMode, driverStateA[0]);
									brakeCounter = 0;
									anomalyCounter = 0;
								}
							}
						}
					}
					prevBrakeState = gyroSpikeA[0];
					accelCounter++;
					// Harsh acceleration follows the braking logic, but uses threshold slot 4,
					// sendSpeedEventTimed and callback code -43.
					if(gyroSpikeB[0] && cycleCount > 500L && enableHarshAcceleration) {
						if(prevAccelState != gyroSpikeB[0] && accelCounter > 100) {
							this.motionTracker.runDetection(driverBuffer);
							boolean stable = true;
							boolean threshCheck = false;
							if(AppConfig.mountSensorEnabled) {
								if(driverBuffer[1] > 80.0F && driverBuffer[0] == 0.0F) {
									stable = true;
								} else {
									stable = false;
								}
								float maxGYAccel = DrivingMotionTracker.getRecentMaxValue();
								if(maxGYAccel < 2.777778F && maxGYAccel >= 0.0F && !this.shouldReport(9)) {
									threshCheck = true;
								}
							}
							int drivingMode = DrivingMotionTracker.getDrivingState(driverStateA, driverStateB);
							int[] indicateDir = new int[1];
							float s = DrivingMotionTracker.getStatisticValue(indicateDir);
							boolean extreme = false;
							if(s > 0.0F) {
								if(s < this.inertialThresholds[4] * 0.22361112F) {
									extreme = false;
								} else {
									extreme = true;
								}
							} else {
								extreme = DriverMonitor.configPending;
							}
							if(driverStateB[0] && stable && !threshCheck && extreme) {
								accelCounter = 0;
								AppConfig appConfig = AppConfig.getInstance();
								if(appConfig != null) {
									appConfig.sendSpeedEventTimed(0, analysisFeatures[5], analysisFeatures[29], indicateDir[0], (int) Math.abs(s * 1000.0F));
									anomalyCounter = 0;
									accelCounter = 0;
								} else {
									int o = (int) Math.abs(analysisFeatures[5] * 1000.0F);
									anomalyCounter = 0;
									DrivingMotionTracker.pushDetectionData(gyroValueA, gyroValueB, gyroValueC, gyroValueD, gyroFlagA, gyroValueE, gyroValueF, gyroValueG, gyroValueH, gyroValueI);
									if(DriverMonitor.eventCallback != null && this.motionTracker != null) {
										float pitch = DrivingMotionTracker.getPitch();
										if(pitch == 1.0D) {
											DriverMonitor.fireEvent(-43, 0, o);
										}
									}
									String eventTimeStamp = TimeFormats.formatNow();
									int oaa = (int) (analysisFeatures[29] * -1.0F);
									String mediaURL = "null";
									if(AppConfig.videoEventsEnabled && AppConfig.videoEventsUpload && !harshAccelerationNoMediaFlag) {
										this.loadRideInfo(rideInfoBuffer);
										String bumpNamePrefix = "eventVideoHarshAcceleration_" + rideInfoBuffer[0] + "_" + rideInfoBuffer[1] + "_" + rideInfoBuffer[2] + "_";
										bumpNamePrefix += (int) Math.abs(s * 1000.0F);
										bumpNamePrefix = bumpNamePrefix + "_" + indicateDir[0] + "_";
										appConfig = AppConfig.getInstance();
										if(appConfig != null && this.adasParams != null) {
											int eventPlaybackTime = this.adasParams.harshAccelerationEVPastDuration + this.adasParams.harshAccelerationEVFutureDuration;
											mediaURL = appConfig.uploadEvent(eventPlaybackTime, bumpNamePrefix, this.adasParams.harshAccelerationEVPastDuration, eventTimeStamp, "null", "Harsh-Acceleration", o, oaa, gyroValueB[0], gyroValueA[0], gyroValueE[0], harshAccelerationResolution, harshAccelerationVideoIndex);
										}
									}

									String props = "null";
									if(this.eventLogger != null) {
										props = this.eventLogger.encodeBuffer("harshacceleration", eventTimeStamp, gyroValueB[0], gyroValueA[0], gyroValueE[0]);
									}
									boolean reportVideo = mediaURL.compareTo("null") != 0;
									if(reportVideo) {
										mediaURL = Defaults.baseUrl + mediaURL;
									}
									this.reportEvent(true, eventTimeStamp, "Harsh-Acceleration", mediaURL, props, o, oaa, gyroValueA[0], gyroValueB[0], gyroValueE[0], gyroValueC[0], gyroValueF[0], gyroValueG[0], gyroData[0], gyroData[1], gyroData[2], drivingMode, driverStateA[0]);
									anomalyCounter = 0;
									accelCounter = 0;
								}
							}
						}
					}
					prevAccelState = gyroSpikeB[0];
					corneringCounter++;
					// Cornering differs from braking: the counter resets once the edge is
					// accepted, any positive s counts with no threshold scaling, and there is no
					// AppConfig shortcut.
					if(gyroSpikeD[0] && cycleCount > 500L && enableHarshCornering) {
						if(prevCorneringState != gyroSpikeD[0] && corneringCounter > 100) {
							this.motionTracker.runDetection(driverBuffer);
							boolean stable = true;
							boolean threshCheck = false;
							if(AppConfig.mountSensorEnabled) {
								if(driverBuffer[1] > 80.0F && driverBuffer[0] == 0.0F) {
									stable = true;
								} else {
									stable = false;
								}
								float maxGYAccel = DrivingMotionTracker.getRecentMaxValue();
								if(maxGYAccel < 2.777778F && maxGYAccel >= 0.0F && !this.shouldReport(9)) {
									threshCheck = true;
								}
							}
							int drivingMode = DrivingMotionTracker.getDrivingState(driverStateA, driverStateB);
							corneringCounter = 0;
							int[] indicateDir = new int[1];
							float s = DrivingMotionTracker.getStatisticValue(indicateDir);
							boolean extreme = false;
							if(s > 0.0F) {
								extreme = true;
							} else {
								extreme = DriverMonitor.configPending;
							}
							if(driverStateB[0] && stable && !threshCheck && extreme) {
								int o = (int) Math.abs(analysisFeatures[5] * 1000.0F);
								anomalyCounter = 0;
								DrivingMotionTracker.pushDetectionData(gyroValueA, gyroValueB, gyroValueC, gyroValueD, gyroFlagA, gyroValueE, gyroValueF, gyroValueG, gyroValueH, gyroValueI);
								if(DriverMonitor.eventCallback != null && this.motionTracker != null) {
									float pitch = DrivingMotionTracker.getPitch();
									if(pitch == 1.0D) {
										DriverMonitor.fireEvent(-41, 0, o);
									}
								}
								String eventTimeStamp = TimeFormats.formatNow();
								int oaa = (int) (analysisFeatures[29] * -1.0F);
								String mediaURL = "null";
								if(AppConfig.videoEventsEnabled && AppConfig.videoEventsUpload && !corneringNoMediaFlag) {
									this.loadRideInfo(rideInfoBuffer);
									String bumpNamePrefix = "eventVideoCornering_" + rideInfoBuffer[0] + "_" + rideInfoBuffer[1] + "_" + rideInfoBuffer[2] + "_";
									bumpNamePrefix += (int) Math.abs(s * 1000.0F);
									bumpNamePrefix = bumpNamePrefix + "_" + indicateDir[0] + "_";
									// Adds "true" or "false" for whether a DriverMonitor callback
									// is registered.
									bumpNamePrefix = bumpNamePrefix + (DriverMonitor.eventCallback != null) + "_";
									AppConfig appConfig = AppConfig.getInstance();
									if(appConfig != null && this.adasParams != null) {
										int eventPlaybackTime = this.adasParams.corneringEVPastDuration + this.adasParams.corneringEVFutureDuration;
										mediaURL = appConfig.uploadEvent(eventPlaybackTime, bumpNamePrefix, this.adasParams.corneringEVPastDuration, eventTimeStamp, "null", "Cornering", o, oaa, gyroValueB[0], gyroValueA[0], gyroValueE[0], corneringResolution, corneringVideoIndex);
									}
								}

								String props = "null";
								if(this.eventLogger != null) {
									props = this.eventLogger.encodeBuffer("harshcornering", eventTimeStamp, gyroValueB[0], gyroValueA[0], gyroValueE[0]);
								}
								boolean reportVideo = mediaURL.compareTo("null") != 0;
								if(reportVideo) {
									mediaURL = Defaults.baseUrl + mediaURL;
								}
								this.reportEvent(true, eventTimeStamp, "Cornering", mediaURL, props, o, oaa, gyroValueA[0], gyroValueB[0], gyroValueE[0], gyroValueC[0], gyroValueF[0], gyroValueG[0], gyroData[0], gyroData[1], gyroData[2], drivingMode, driverStateA[0]);
								anomalyCounter = 0;
								corneringCounter = 0;
							} else {
								corneringCounter = 0;
							}
						}
					}
					prevCorneringState = gyroSpikeD[0];
					anomalyAltCounter++;
					anomalyCounter++;
					if(gyroSpikeE[0] && cycleCount > 1000L && enableAnomaly) {
						// anomalyCounter is also zeroed by braking, acceleration and cornering
						// reports, so an anomaly needs 700 iterations with none of those, plus
						// more than 2500 since the last anomaly attempt.
						if(prevAnomalyState != gyroSpikeE[0] && anomalyAltCounter > 2500 && anomalyCounter > 700) {
							this.motionTracker.runDetection(driverBuffer);
							boolean stable = true;
							if(AppConfig.mountSensorEnabled) {
								// With the mount sensor, stability comes from the tracker's
								// category 3 and is false when no tracker instance exists.
								stable = this.shouldReport(3);
							}
							int drivingMode = DrivingMotionTracker.getDrivingState(driverStateA, driverStateB);
							boolean okSpeeding = false;
							// Rejected if either the returned driving mode or driverStateA[0] is
							// 2, 7 or 8.
							if(drivingMode != 2 && drivingMode != 7 && drivingMode != 8) {
								okSpeeding = true;
								anomalyAltCounter = 0;
								if(driverStateA[0] == 2 || driverStateA[0] == 7 || driverStateA[0] == 8) {
									okSpeeding = false;
								}
							}
							anomalyAltCounter = 0;
							boolean okMode = true;
							// Only when altMountEnabled is off must the recent maximum exceed
							// 1.388889.
							if(!AppConfig.altMountEnabled) {
								float speedCheck = DrivingMotionTracker.getRecentMaxValue();
								if(speedCheck > 1.388889F) {
									okMode = true;
								} else {
									okMode = false;
								}
							}
							int[] indicateDir = new int[1];
							float s = DrivingMotionTracker.getStatisticValue(indicateDir);
							boolean extreme = false;
							if(s > 0.0F) {
								// A positive s must be at least 1 to count.
								if(s < 1.0F) {
									extreme = false;
								} else {
									extreme = true;
								}
							} else {
								extreme = DriverMonitor.configPending;
							}
							if(okSpeeding && okMode && stable && extreme) {
								// Truncates features[17]; this value is the callback parameter,
								// the upload value and the report's event value.
								int logicState = (int) analysisFeatures[17];
								DrivingMotionTracker.pushDetectionData(gyroValueA, gyroValueB, gyroValueC, gyroValueD, gyroFlagA, gyroValueE, gyroValueF, gyroValueG, gyroValueH, gyroValueI);
								if(DriverMonitor.eventCallback != null && this.motionTracker != null) {
									float pitch = DrivingMotionTracker.getPitch();
									if(pitch == 1.0D) {
										DriverMonitor.fireEvent(-42, 0, logicState);
									}
								}
								String eventTimeStamp = TimeFormats.formatNow();
								int oaa = (int) (analysisFeatures[29] * -1.0F);
								String mediaURL = "null";
								if(AppConfig.videoEventsEnabled && AppConfig.videoEventsUpload && !anomalyNoMediaFlag) {
									this.loadRideInfo(rideInfoBuffer);
									String bumpNamePrefix = "eventVideoAnomaly_" + rideInfoBuffer[0] + "_" + rideInfoBuffer[1] + "_" + rideInfoBuffer[2] + "_";
									bumpNamePrefix += (int) Math.abs(s * 1000.0F);
									bumpNamePrefix = bumpNamePrefix + "_" + indicateDir[0] + "_";
									bumpNamePrefix = bumpNamePrefix + (DriverMonitor.eventCallback != null) + "_";
									AppConfig appConfig = AppConfig.getInstance();
									if(appConfig != null && this.adasParams != null) {
										int eventPlaybackTime = this.adasParams.anomalyPastDuration + this.adasParams.anomalyFutureDuration;
										mediaURL = appConfig.uploadEvent(eventPlaybackTime, bumpNamePrefix, this.adasParams.anomalyPastDuration, eventTimeStamp, "null", "Anomaly", logicState, oaa, gyroValueB[0], gyroValueA[0], gyroValueE[0], anomalyResolution, anomalyVideoIndex);
									}
								}

								String props = "null";
								if(this.eventLogger != null) {
									props = this.eventLogger.encodeBuffer("anomaly", eventTimeStamp, gyroValueB[0], gyroValueA[0], gyroValueE[0]);
								}
								boolean reportVideo = mediaURL.compareTo("null") != 0;
								if(reportVideo) {
									mediaURL = Defaults.baseUrl + mediaURL;
								}
								this.reportEvent(false, eventTimeStamp, "Anomaly", mediaURL, props, logicState, oaa, gyroValueA[0], gyroValueB[0], gyroValueE[0], gyroValueC[0], gyroValueF[0], gyroValueG[0], gyroData[0], gyroData[1], gyroData[2], drivingMode, driverStateA[0]);
							}
							// Reset even when the event is rejected, so the next anomaly needs
							// another 2500 iterations.
							anomalyAltCounter = 0;
						}
					}
					prevAnomalyState = gyroSpikeE[0];
					// Idling has no edge or counter gate, so it calls reportEvent on every
					// iteration where gyroSpikeC is set.
					if(gyroSpikeC[0]) {
						this.motionTracker.runDetection(driverBuffer);
						boolean mountSensor = AppConfig.mountSensorEnabled;
						int drivingMode = DrivingMotionTracker.getDrivingState(driverStateA, driverStateB);
						if(DriverMonitor.eventCallback != null && this.motionTracker != null) {
							float pitch = DrivingMotionTracker.getPitch();
							if(pitch == 1.0D) {
								DriverMonitor.fireEvent(-60, 0, 0);
							}
						}
						DrivingMotionTracker.pushDetectionData(gyroValueA, gyroValueB, gyroValueC, gyroValueD, gyroFlagA, gyroValueE, gyroValueF, gyroValueG, gyroValueH, gyroValueI);
						String eventTimeStamp = TimeFormats.formatNow();
						int oaa = (int) (analysisFeatures[29] * -1.0F);
						String mediaURL = "null";
						if(AppConfig.videoEventsEnabled && AppConfig.videoEventsUpload) {
							this.loadRideInfo(rideInfoBuffer);
							String bumpNamePrefix = "eventVideoIdling_" + rideInfoBuffer[0] + "_" + rideInfoBuffer[1] + "_" + rideInfoBuffer[2] + "_";
							bumpNamePrefix = bumpNamePrefix + (DriverMonitor.eventCallback != null) + "_";
						}
						String props = "null";
						if(this.eventLogger != null) {
							props = this.eventLogger.encodeBuffer("idling", eventTimeStamp, gyroValueB[0], gyroValueA[0], gyroValueE[0]);
						}
						this.reportEvent(false, eventTimeStamp, "Idling", mediaURL, props, 0, oaa, gyroValueA[0], gyroValueB[0], gyroValueE[0], gyroValueC[0], gyroValueF[0], gyroValueG[0], gyroData[0], gyroData[1], gyroData[2], drivingMode, driverStateA[0]);
					}
				} catch(InterruptedException exception) {
					// Reached when sleep or take is interrupted; shutdownSensor ends in reset,
					// which clears running and ends the loop.
					this.shutdownSensor(this.sensorHandle);
					interruptedFlag = 1;
				}
			}
			// A loop that ended because running was cleared, with no interrupt caught, still needs
			// its shutdown here.
			if(interruptedFlag == 0) {
				this.shutdownSensor(this.sensorHandle);
			}
		}
	}

	/**
	 * Clearing running alone would not wake a sleeping or blocked thread; the interrupt does, and
	 * cleanup then runs on this thread inside run.
	 */
	final void requestStop() {
		this.running = false;
		this.interrupt();
	}

	/**
	 * Nulls the shared atomics so the next constructor recreates them, clears pending values, and
	 * rewinds the event logger and its static instance.
	 */
	final void reset() {
		this.running = false;
		mountState = null;
		ltResetRequested = null;
		resetPending = false;
		pendingEventCode = -1;
		pendingEventParam = -1;
		if(this.eventLogger != null) {
			this.eventLogger.writePos = 0;
			this.eventLogger.frameCounter = 0;
			MotionDataBuffer.instance = null;
		}
	}

	/**
	 * Delivered to getStdDev as resetFlag on the next statistics cycle, then cleared.
	 */
	static void flagPendingReset() {
		synchronized(lock) {
			resetPending = true;
		}
	}

	/**
	 * The pair is delivered on the next statistics cycle; a later call before then replaces it.
	 */
	static void setPendingEvent(int bumpValue, int currentCacheIndex) {
		synchronized(lock) {
			pendingEventCode = bumpValue;
			pendingEventParam = currentCacheIndex;
		}
	}

	/**
	 * Needs a constructed instance that has not yet been reset, since reset sets the atomic to
	 * null.
	 */
	static void requestLtReset() {
		ltResetRequested.set(true);
	}

	/**
	 * Drains and discards queued samples. If take is interrupted, the trace is printed and
	 * draining continues. The native handle is destroyed only while sensorReady is set, and the
	 * flag is then cleared so it is not destroyed again.
	 */
	private void shutdownSensor(long[] sensorHandle) {
		float[] sensorVector = new float[9];
		long[] timestamp = new long[1];
		while(this.sensorReader.size() > 0) {
			try {
				this.sensorReader.take(sensorVector, timestamp);
			} catch(InterruptedException exception) {
				exception.printStackTrace();
			}
		}
		if(this.sensorReady) {
			NativeLMLibFunc.destroyProcessSensor(sensorHandle);
			this.sensorReady = false;
		}
		this.reset();
	}

	/**
	 * Fills [0] IMEI, [1] driver ID, [2] trip ID, [3] start time, [4] date, so rideInfo needs length
	 * >= 5. Missing keys read "0".
	 */
	private void loadRideInfo(String[] rideInfo) {
		String driverID = "temp";
		String tripStartTime = "temp";
		String tripID = "temp";
		String tripDate = "temp";
		String imei = "temp";
		// The "temp" values survive only if no preferences object is returned; otherwise missing
		// keys read "0".
		SharedPreferences som = this.context.getSharedPreferences("sharedPrefRideInfo", Context.MODE_PRIVATE);
		if(som != null) {
			driverID = som.getString("sharedPrefDriverID", "0");
			tripStartTime = som.getString("sharedPrefTripStartTime", "0");
			tripID = som.getString("sharedPrefTripID", "0");
			tripDate = som.getString("sharedPrefTripDate", "0");
			imei = som.getString("sharedPrefIMEI", "0");
		}
		rideInfo[0] = imei;
		rideInfo[1] = driverID;
		rideInfo[2] = tripID;
		rideInfo[3] = tripStartTime;
		rideInfo[4] = tripDate;
	}

	/**
	 * Does nothing without a default TripStore; it always passes true and 1 in the extra slots,
	 * and the varargs carry the gyro and mode values in caller order.
	 */
	private static void reportEvent(boolean enabled, String time, String type, String urlPath, String eventUrl, int detectedEvent, int detectedViolation, float... value) {
		TripStore tripStore = TripStore.getDefaultInstance();
		if(tripStore != null) {
			tripStore.addEvent(true, enabled, time, type, urlPath, eventUrl, detectedEvent, detectedViolation, 1, value);
		}
	}

	private static boolean shouldReport(int category) {
		DrivingMotionTracker tracker = DrivingMotionTracker.getInstance();
		// False when no tracker instance exists, so that case blocks events that require
		// stability.
		return tracker != null ? tracker.isStable(category) : false;
	}

	/**
	 * The native update is skipped while the handle is 0; TripStore always gets position[0] and
	 * position[1], even when adasParams has overridden the thresholds.
	 */
	private void updateThresholds() {
		if(this.sensorHandle[0] != 0L) {
			NativeLMLibFunc.setInertialThresholds(this.sensorHandle, this.inertialThresholds);
		}
		TripStore tripStore = TripStore.getDefaultInstance();
		if(tripStore != null) {
			tripStore.setUcThresholds(this.position[0], this.position[1]);
		}
	}

	protected final void onDestroy() {
	}
}
