/*
 * Connects Spriggan's Sprig hooks to Mint. It starts a Mint session as soon as an instance is
 * built and forwards transaction start, stop and cancel calls unchanged.
 */
package com.sellero.driver

import android.app.Application
import com.splunk.mint.Mint

data class MintSprig(
    private val application: Application
) : Spriggan.Sprig() {

    init {
        Mint.initAndStartSession(application, Constants.MINT_API_KEY)
    }

    override fun transactionStart(name: String) = Mint.transactionStart(name)

    override fun transactionStop(uuid: String) = Mint.transactionStop(uuid)

    override fun transactionCancel(uuid: String, reason: String) = Mint.transactionCancel(uuid, reason)
}
