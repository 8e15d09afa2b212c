package com.sellero.driver.login;

/**
 * Fills the presenter field after the activity exists, not through its constructor.
 */
public final class AuthorizationActivity_MembersInjector {
  public static void injectPresenter(
      AuthorizationActivity instance, AuthorizationPresenter presenter) {
    // Field must stay non-private; null is stored without complaint.
    instance.presenter = presenter;
  }
}
