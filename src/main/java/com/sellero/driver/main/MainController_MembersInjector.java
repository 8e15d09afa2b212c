package com.sellero.driver.main;

/**
 * Sets the presenter on a controller that is already constructed.
 */
public final class MainController_MembersInjector {
  public static void injectPresenter(MainController instance, MainPresenter presenter) {
    // Stored as given; the field must stay visible to this package.
    instance.presenter = presenter;
  }
}
