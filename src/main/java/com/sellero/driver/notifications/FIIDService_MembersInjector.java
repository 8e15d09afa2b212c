package com.sellero.driver.notifications;

import com.sellero.driver.data.DatabaseAccessObject;
import com.sellero.driver.network.RegistrationService;

/**
 * The two fields are independent and may be set in either order.
 */
public final class FIIDService_MembersInjector {
  public static void injectService(FIIDService instance, RegistrationService service) {
    // Direct assignment, so service and dao cannot be private.
    instance.service = service;
  }

  public static void injectDao(FIIDService instance, DatabaseAccessObject dao) {
    instance.dao = dao;
  }
}
