/*
 * Backs each PreferencesWrapper property with a SharedPreferences key. Getters read with a fixed
 * default, and setters write through apply(), so a new value is visible in memory at once and
 * reaches disk asynchronously.
 */
package com.sellero.driver

import android.content.SharedPreferences

/**
 * The key strings are what persists, so renaming a key loses the value saved under the old one and
 * reverts it to its default.
 */
class PreferencesImpl(private val preferences: SharedPreferences) : PreferencesWrapper {
    //Main Activity
    override var mostRecentTab: Int
        get() = preferences.getInt("MainPresenter.TAB_KEY", 1)
        set(value) = preferences.edit().putInt("MainPresenter.TAB_KEY", value).apply()
    override var isWizardInProgress: Boolean
        get() = preferences.getBoolean("is_in_process", false)
        set(value) = preferences.edit().putBoolean("is_in_process", value).apply()
    override var shouldContinueWizard: Boolean
        get() = preferences.getBoolean("continue_wizard", false)
        set(value) = preferences.edit().putBoolean("continue_wizard", value).apply()
    /**
     * Reads true when the key is absent, so a fresh install reports first-time camera setup.
     */
    override var isFirstTimeCameraSetup: Boolean
        get() = preferences.getBoolean("is_not_first_time", true)
        set(value) = preferences.edit().putBoolean("is_not_first_time", value).apply()
    override var shouldTransferData: Boolean
        get() = preferences.getBoolean("should_transfer", true)
        set(value) = preferences.edit().putBoolean("should_transfer", value).apply()
    override var hasDallaDexPermission: Boolean
        get() = preferences.getBoolean("lm_fleet_id", false)
        set(value) = preferences.edit().putBoolean("lm_fleet_id", value).apply()
    override var lmXferMode: Int
        get() = preferences.getInt("lm_data_transfer_mode", 0)
        set(value) = preferences.edit().putInt("lm_data_transfer_mode", value).apply()
}
