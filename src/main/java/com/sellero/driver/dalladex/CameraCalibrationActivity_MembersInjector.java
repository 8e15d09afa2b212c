package com.sellero.driver.dalladex;

/**
 * Assigns the monitor straight into the activity's field, so that field must stay visible to this
 * package.
 */
public final class CameraCalibrationActivity_MembersInjector {
  public static void injectDriverMonitor(
      CameraCalibrationActivity instance, Monitor driverMonitor) {
    // Stored as given; null is not rejected here.
    instance.driverMonitor = driverMonitor;
  }
}
