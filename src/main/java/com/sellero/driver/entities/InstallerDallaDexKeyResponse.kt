package com.sellero.driver.entities

/**
 * Answer of installer_lm_key: the DallaDex key for an installer PIN.
 */
data class InstallerDallaDexKeyResponse(val key: String)
