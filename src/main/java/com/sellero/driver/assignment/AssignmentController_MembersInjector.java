/*
 * Gives AssignmentController its AssignmentPresenter by assigning the presenter field directly.
 */
package com.sellero.driver.assignment;

public final class AssignmentController_MembersInjector {
  public static void injectPresenter(AssignmentController instance, AssignmentPresenter presenter) {
    instance.presenter = presenter;
  }
}
