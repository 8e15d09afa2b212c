/*
 * Subscribes to the accelerometer, and to the gyroscope and magnetometer when the mask and
 * AppConfig flags allow, then feeds the readings into a DrivingMotionTracker. The constructor
 * reads its settings from the Bundle extras, builds the tracker, registers with SensorManager and
 * publishes the sensors' maximum ranges into AppConfig. Accelerometer events are throttled and
 * passed to the tracker's onSensorData with a timestamp. Gyroscope and magnetometer events are
 * written straight into the tracker's arrays and stamped with its sampleCounter, so those arrays
 * hold only the latest reading.
 */
package dalladex.lib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;

final class SensorCollector implements SensorEventListener {
    SensorManager sensorManager;

    private String writeDir = null;
    int sensorMask;
    /**
     * Static, so the value from the most recently constructed collector is shared by every
     * instance.
     */
    static int forCalibration;
    private ADASParams adasParams = null;
    DrivingMotionTracker sampler = null;

    /**
     * Starts 200 ms in the past so that the first accelerometer event clears the throttle: its
     * elapsed time is at least 200, which is above 19.
     */
    private long lastAccelTime = -200;
    private long lastEventTime = 0;

    /**
     * An accelerometer sample is passed on only when more than 19 ms, so at least 20 ms, have
     * passed since the last accepted one.
     */
    private final long minIntervalMs = 19;
    int drivingDetect;

    SensorCollector(Context context, Bundle extras) {
        this.drivingDetect = 0;
        this.writeDir = null;
        this.sensorMask = 4;
        this.writeDir = extras.getString("SensorService.WRITEDIR");
        this.sensorMask = extras.getInt("SensorService.SENSORENABLE", 4);
        forCalibration = extras.getInt("SensorService.FORCALIBRATION", 0);
        this.drivingDetect = extras.getInt("SensorService.FOR_DRIVING_DETECT", 0);
        this.adasParams = extras.getParcelable("SensorService.ADASPARAMS");
        if(sampler == null)
            sampler = new DrivingMotionTracker(this.drivingDetect,forCalibration,context,adasParams);

        this.sensorManager = (SensorManager)context.getSystemService("sensor");
        // The last argument is the sampling period in microseconds, so 20000 asks for a 20 ms
        // period, which matches the throttle below.
        this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 20000);
        AppConfig.accelMaxRange = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER).getMaximumRange();
        // The gyroscope is registered, and its range read, only for mask values 4 or 2 and only
        // while AppConfig.gyroEnabled is set.
        if((this.sensorMask == 4 || this.sensorMask == 2) && AppConfig.gyroEnabled) {
            this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), 20000);
            AppConfig.gyroMaxRange = this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE).getMaximumRange();
        }

        // The magnetometer is registered only for mask values 4 or 3 and only while
        // AppConfig.magEnabled is set.
        if((this.sensorMask == 4 || this.sensorMask == 3) && AppConfig.magEnabled) {
            this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), 20000);
        }

    }

    @Override
    public final void onSensorChanged(SensorEvent sensorEvent) {
        // Events that arrive while there is no tracker are dropped.
        if(this.sampler != null) {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float[] accelValues = sensorEvent.values;
                this.lastEventTime = SystemClock.elapsedRealtime();
                long elapsed = this.lastEventTime - this.lastAccelTime;
                // If the clock reads earlier than the last accepted time, the baseline moves to
                // now and this event is skipped, because an elapsed time of 0 fails the throttle
                // test.
                if (elapsed < 0L) {
                    this.lastAccelTime = this.lastEventTime;
                    elapsed = 0L;
                }

                // throttle accelerometer samples
                if (elapsed > this.minIntervalMs) {
                    this.lastAccelTime = this.lastEventTime;
                    // The timestamp handed over is the elapsedRealtime reading in ms taken on
                    // receipt, not SensorEvent.timestamp.
                    this.sampler.onSensorData(accelValues, this.lastAccelTime);
                }
            }

            if (sensorEvent.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                float[] gyroValues = sensorEvent.values;
                // The three gyroscope axes overwrite slots 6 to 8 of motionState without
                // throttling, and lastAcceptSample records the tracker's sampleCounter at that
                // moment.
                this.sampler.motionState[6] = gyroValues[0];
                this.sampler.motionState[7] = gyroValues[1];
                this.sampler.motionState[8] = gyroValues[2];
                this.sampler.lastAcceptSample = this.sampler.sampleCounter;
            }

            if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                float[] magValues = sensorEvent.values;
                // The magnetic-field axes overwrite gravityVector, and lastOrientationSample takes
                // the current sampleCounter.
                this.sampler.gravityVector[0] = magValues[0];
                this.sampler.gravityVector[1] = magValues[1];
                this.sampler.gravityVector[2] = magValues[2];
                this.sampler.lastOrientationSample = this.sampler.sampleCounter;
            }
        }

    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Accuracy changes have no effect: the type is read and then discarded.
        sensor.getType();
    }
}
