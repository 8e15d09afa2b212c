/*
 * Persisted app settings exposed as read-write properties; PreferencesImpl stores each one in
 * SharedPreferences.
 */
package com.sellero.driver

interface PreferencesWrapper {
    var mostRecentTab: Int
    var isWizardInProgress: Boolean
    var shouldContinueWizard: Boolean
    var isFirstTimeCameraSetup: Boolean
    var shouldTransferData: Boolean
    var hasDallaDexPermission: Boolean
    var lmXferMode: Int
}
