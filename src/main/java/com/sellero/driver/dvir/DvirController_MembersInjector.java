/*
 * Static helpers that each assign one dependency (presenter, monitor or preferences) directly into
 * a DvirController's fields.
 */
package com.sellero.driver.dvir;

import com.sellero.driver.PreferencesWrapper;
import com.sellero.driver.dalladex.Monitor;

public final class DvirController_MembersInjector {
  public static void injectPresenter(DvirController instance, DvirPresenter presenter) {
    instance.presenter = presenter;
  }

  /**
   * The value is stored as given, with no null check.
   */
  public static void injectDriverMonitor(DvirController instance, Monitor driverMonitor) {
    instance.driverMonitor = driverMonitor;
  }

  public static void injectPrefs(DvirController instance, PreferencesWrapper prefs) {
    instance.prefs = prefs;
  }
}
