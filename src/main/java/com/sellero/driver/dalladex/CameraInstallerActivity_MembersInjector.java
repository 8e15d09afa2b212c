package com.sellero.driver.dalladex;

/**
 * Each method sets one field of an already constructed activity; the two can be called in either
 * order.
 */
public final class CameraInstallerActivity_MembersInjector {
  public static void injectDriverMonitor(CameraInstallerActivity instance, Monitor driverMonitor) {
    // Direct field write, so driverMonitor cannot be private.
    instance.driverMonitor = driverMonitor;
  }

  public static void injectPresenter(
      CameraInstallerActivity instance, CameraInstallerPresenter presenter) {
    // No null check; a null presenter is stored as is.
    instance.presenter = presenter;
  }
}
