package com.sellero.driver.notifications;

import com.sellero.driver.PreferencesWrapper;

/**
 * Sets preferences on an existing NotificationService; null is not checked.
 */
public final class NotificationService_MembersInjector {
  public static void injectPreferences(
      NotificationService instance, PreferencesWrapper preferences) {
    instance.preferences = preferences;
  }
}
