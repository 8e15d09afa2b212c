package com.sellero.driver.repair;

/**
 * Sets the presenter on an existing RepairsController after construction.
 */
public final class RepairsController_MembersInjector {
  public static void injectPresenter(RepairsController instance, RepairPresenter presenter) {
    // Direct field write; the field must stay non-private.
    instance.presenter = presenter;
  }
}
