package com.sellero.driver.message;

/**
 * Sets the presenter on a MessageController that is already constructed.
 */
public final class MessageController_MembersInjector {
  public static void injectPresenter(MessageController instance, MessagePresenter presenter) {
    // The field must stay non-private for this assignment to compile.
    instance.presenter = presenter;
  }
}
