package com.sellero.driver.login;

/**
 * Sets the presenter on an existing LoginActivity instead of passing it through a constructor.
 */
public final class LoginActivity_MembersInjector {
  public static void injectPresenter(LoginActivity instance, LoginPresenter presenter) {
    // Direct write; the field cannot be private and null is not checked.
    instance.presenter = presenter;
  }
}
