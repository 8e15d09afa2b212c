/*
 * Gives ApprovalController its ApprovalPresenter by assigning the presenter field directly.
 */
package com.sellero.driver.approval;

public final class ApprovalController_MembersInjector {
  public static void injectPresenter(ApprovalController instance, ApprovalPresenter presenter) {
    instance.presenter = presenter;
  }
}
