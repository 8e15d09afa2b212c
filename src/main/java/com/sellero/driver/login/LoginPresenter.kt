/*
 * Drives the login screen for a LoginView through suspend calls launched on the presenter's scope.
 * When bound with a stored user, it fetches the current session, refreshes local user, vehicle,
 * DVIR and LM key data, and skips the login screen; any failure brings the login screen back with
 * an error. A login first treats the input as an installer pin and only falls back to phone-number
 * authentication when that fails. Each network call is wrapped in a Spriggan transaction that is
 * stopped on success and cancelled with a reason otherwise.
 */
package com.sellero.driver.login

import android.util.Patterns
import com.sellero.driver.PreferencesWrapper
import com.sellero.driver.Presenter
import com.sellero.driver.Spriggan
import com.sellero.driver.data.DatabaseAccessObject
import com.sellero.driver.network.AuthenticationRequest
import com.sellero.driver.network.AuthenticationService
import com.sellero.driver.network.InstallerService
import com.sellero.driver.network.SessionService
import javax.inject.Inject
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Contains business logic for any actions related to logging in.
 */
class LoginPresenter @Inject constructor(
        private val authService: AuthenticationService,
        private val sessionService: SessionService,
        private val installerService: InstallerService,
        private val dao: DatabaseAccessObject,
        private val preferences: PreferencesWrapper) : Presenter<LoginView>() {

    override fun onBind() {
        launch {
            // Without a stored user the login screen simply stays up and no request is made.
            val user = dao.getUser() ?: return@launch
            // Login is hidden before the request so it can be shown again only if the session
            // check fails.
            view()?.hideLogin()

            val session = Spriggan.transactionStart("GetSessionService", "Context", "BypassLogin")
            try {
                val response = sessionService.getSession().await()
                if (!response.isSuccessful) {
                    Spriggan.transactionCancel(session, "${response.code()}")
                    view()?.showLogin()
                    view()?.showError("Please try logging in again.")
                    return@launch
                }

                Spriggan.transactionStop(session)
                val userSession = response.body()!!
                // The stored user is replaced by the session's user but keeps the locally stored
                // token.
                dao.saveUser(userSession.getUser().copy(token = user.token))

                // A session without a vehicle clears any earlier assignment, so a stale vehicle is
                // not kept.
                if (userSession.vehicle != null) {
                    dao.assignVehicle(userSession.vehicle)
                } else {
                    dao.unassignVehicle()
                }

                if (userSession.latestDvir != null) {
                    dao.putDvir(userSession.latestDvir)
                }

                userSession.preferences?.let {
                    // This code only ever sets the permission flag to true, and stores the LM key
                    // only when the fleet id preference is present.
                    if (it.contains("lm_fleet_id")) {
                        preferences.hasDallaDexPermission = true

                        if (userSession.lmKey != null) {
                            dao.putLmApiKey(userSession.lmKey)
                        }
                    }
                }

                view()?.bypassLogin()
            } catch (ex: Exception) {
                Spriggan.transactionCancel(session, ex.message)
                view()?.showLogin()
                view()?.showError("Please try logging in again.")
                Timber.e(ex, ex.message)
            }
        }
    }

    /**
     * Returns the launched Job.
     */
    fun login(phoneNumber: String) = launch {
        attemptInstallerLogin(phoneNumber)
    }

    private suspend fun authenticate(phoneNumber: String) {
        // Validation shows its own error, so an invalid number ends here without a request.
        if (!validateCredentials(phoneNumber)) return


        val session = Spriggan.transactionStart("AuthenticationRequestService", "Context", "Login")
        try {
            val authResponse = authService.authenticate(AuthenticationRequest(phoneNumber)).await()
            if (authResponse.isSuccessful) {
                Spriggan.transactionStop(session)
                view()?.continueToAuth()
            } else {
                // A null error body is reported as "no body" in the cancel reason.
                val body = authResponse.body() ?: "no body"
                Spriggan.transactionCancel(session, "${authResponse.code()}:\n$body")
                // For example, a 403 shows the invalid-login message, while a 500 shows the
                // generic one.
                when (authResponse.code()) {
                    401, 403 -> view()?.showError(INVALID_LOGIN_ERROR)
                    else -> view()?.showError("Something unexpected prevented login")
                }
            }
        } catch (ex: Exception) {
            Spriggan.transactionCancel(session, ex.message)
            Timber.e(ex)
            view()?.showError("There was a network error.")
        }
    }

    private suspend fun attemptInstallerLogin(phoneNumber: String) {
        try {
            // "123-456" becomes pin 123456, but "555-123-4567" gives 5551234567, which overflows
            // Int, so the outer catch falls back to phone authentication.
            val installerPin = phoneNumber.replace("-", "").toInt()
            try {
                val installerResponse = installerService.getDallaDexKey(installerPin).await()
                if (installerResponse.isSuccessful) {
                    val lmKeyResponse = installerResponse.body()!!
                    dao.putLmApiKey(lmKeyResponse.key)
                    view()?.startInstaller()
                } else {
                    // A failed response is thrown so the catch below treats it like a network
                    // error and falls back to phone authentication.
                    throw Exception("${installerResponse.code()}: ${installerResponse.message()}")
                }
            } catch (ex: Exception) {
                Timber.e(ex)
                authenticate(phoneNumber)
            }
        } catch (ex: Exception) {
            Timber.e(ex)
            authenticate(phoneNumber)
        }

    }

    /**
     * Validates a phone number, showing an error if it is empty or not a valid phone number.
     */
    private fun validateCredentials(phoneNumber: String): Boolean {
        if (phoneNumber.isEmpty()) {
            view()?.showError("Please provide a phone number.")
            return false
        }

        // The whole string must match the platform phone pattern, not just part of it.
        if (!Patterns.PHONE.matcher(phoneNumber).matches()) {
            view()?.showError("Please provide a valid phone number.")
            return false
        }

        return true
    }

    companion object {
        /**
         * Shown for 401 and 403 responses.
         */
        private var INVALID_LOGIN_ERROR = "Bad Phone Number."
    }
}
