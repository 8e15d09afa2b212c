package com.sellero.driver.me;

/**
 * Sets the presenter on an existing DriverMetricController after construction.
 */
public final class DriverMetricController_MembersInjector {
  public static void injectPresenter(
      DriverMetricController instance, DriverMetricPresenter presenter) {
    // Direct field write with no null check.
    instance.presenter = presenter;
  }
}
