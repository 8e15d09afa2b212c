package com.sellero.driver.dalladex;

import com.sellero.driver.PreferencesWrapper;

/**
 * Sets three independent fields on an existing activity; none depends on another being set first.
 */
public final class CameraSettingsActivity_MembersInjector {
  public static void injectDriverMonitor(
      CameraSettingsActivity instance, Monitor driverMonitor) {
    // Direct field access requires the field to stay non-private in this package.
    instance.driverMonitor = driverMonitor;
  }

  public static void injectPresenter(
      CameraSettingsActivity instance, CameraSettingsPresenter presenter) {
    // Stored without a null check.
    instance.presenter = presenter;
  }

  public static void injectPrefs(CameraSettingsActivity instance, PreferencesWrapper prefs) {
    // The prefs wrapper is assigned as passed; nothing is copied.
    instance.prefs = prefs;
  }
}
