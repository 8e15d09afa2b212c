/*
 * Sets the presenter field of a CreateDvirController to the given presenter.
 */
package com.sellero.driver.dvir;

public final class CreateDvirController_MembersInjector {
  public static void injectPresenter(CreateDvirController instance, CreateDvirPresenter presenter) {
    instance.presenter = presenter;
  }
}
