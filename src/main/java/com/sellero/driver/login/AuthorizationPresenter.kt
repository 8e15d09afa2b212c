/*
 * Signs a driver in by exchanging an entered authorization code for a session, then stores the
 * session's user, latest dvir, vehicle and lm key via the dao. If a push token was supplied, it is
 * registered before the view is told authorization succeeded. Each network step runs in a
 * coroutine inside a Spriggan transaction that is stopped on success or cancelled with the error
 * message on failure. Results reach the user only through the view's callbacks, and because view()
 * is null-checked, they are dropped when no view is bound.
 */
package com.sellero.driver.login

import com.sellero.driver.PreferencesWrapper
import com.sellero.driver.Presenter
import com.sellero.driver.Spriggan
import com.sellero.driver.data.DatabaseAccessObject
import com.sellero.driver.entities.AuthCode
import com.sellero.driver.network.AuthenticationService
import com.sellero.driver.network.RegistrationService
import com.sellero.driver.notifications.FCMToken
import javax.inject.Inject
import kotlinx.coroutines.launch
import timber.log.Timber

class AuthorizationPresenter @Inject constructor(private val authService: AuthenticationService,
                             private val dao: DatabaseAccessObject,
                             private val registrationService: RegistrationService,
                             private val preferences: PreferencesWrapper) :
    Presenter<AuthorizationView>() {

    companion object {
        /**
         * Public constant shown when the server answers 401 or its message mentions an invalid
         * auth_code.
         */
        val INVALID_AUTH_CODE = "Invalid authorization code"
    }

    override fun onBind() {
    }

    /**
     * firebaseToken may be null, in which case notification registration is skipped and
     * authorized() follows directly after the session is stored.
     */
    fun authorize(authCode: String, firebaseToken: String?) {
        // An empty code is rejected locally, without starting a transaction or a network call.
        if (authCode.isEmpty()) {
            view()?.showError("Please enter an authorization code.")
        } else {
            launch {
                val authorizeTransaction = Spriggan
                    .transactionStart(name = "AuthorizeService",
                            keyName = "Context",
                            value = "Authorization")
                try {
                    val response = authService.authorize(AuthCode(authCode)).await()
                    if (!response.isSuccessful) {
                        Spriggan.transactionCancel(authorizeTransaction, response.message())
                        // Either condition selects the invalid-code message: a 403 whose message
                        // contains "auth_code invalid" still shows INVALID_AUTH_CODE, while a
                        // plain 500 shows the generic error.
                        if (response.code() == 401 || response.message().contains("auth_code invalid")) {
                            view()?.showError(INVALID_AUTH_CODE)
                        } else {
                            view()?.showError("There was an unexpected error")
                        }
                    } else {
                        Spriggan.transactionStop(authorizeTransaction)
                        // A successful response without a body throws here and is reported through
                        // the catch block as an unexpected error.
                        val session = response.body()!!
                        Timber.d(session.getUser().toString())
                        dao.saveUser(session.getUser())

                        if (session.latestDvir != null) {
                            dao.putDvir(session.latestDvir)
                        }
                        if (session.vehicle != null) {
                            dao.assignVehicle(session.vehicle)
                        }
                        // The permission flag and lm key are stored only when the session's
                        // preferences contain lm_fleet_id, so a key sent without that entry is
                        // ignored.
                        session.preferences?.let {
                            if (it.contains("lm_fleet_id")) {
                                preferences.hasDallaDexPermission = true

                                if (session.lmKey != null) {
                                    dao.putLmApiKey(session.lmKey)
                                }
                            }
                        }

                        // Called only after the dao calls above return, so authorized() never
                        // precedes storing the session.
                        registerNotifications(firebaseToken)
                    }
                } catch (e: Exception) {
                    Spriggan.transactionCancel(authorizeTransaction, e.message)
                    view()?.showError("There was an unexpected error.")
                    Timber.e(e)
                }
            }
        }
    }

    /**
     * The view is told authorized either at once when there is no token or after registration
     * succeeds. A failed registration shows an error instead, although the session was already
     * stored.
     */
    private fun registerNotifications(token: String?) {
        if (token != null) {
            launch {
                val registerTransaction = Spriggan
                    .transactionStart(name = "RegisterNotificationsService",
                            keyName = "Context",
                            value = "Post-Authorization")
                try {
                    val response = registrationService.registerNotifications(FCMToken(token)).await()

                    if (!response.isSuccessful) {
                        // Throwing sends a non-successful reply through the same cancel-and-report
                        // path as network failures.
                        throw Exception("${response.code()}: ${response.message()}")
                    }
                    Spriggan.transactionStop(registerTransaction)
                    view()?.authorized()
                } catch (e: Exception) {
                    Spriggan.transactionCancel(registerTransaction, e.message)
                    view()?.showError("There was an unexpected error.")
                    Timber.e(e, "Registration failure: ")
                }
            }
        } else {
            view()?.authorized()
        }
    }
}
