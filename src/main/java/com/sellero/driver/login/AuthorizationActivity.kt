/*
 * Shows the login form and sends the entered text and the Firebase instance token to an injected
 * presenter. When the presenter reports success, it opens the main screen. The presenter is
 * attached in onCreate, detached in onDestroy, and answers through authorized or showError. While
 * a request is pending, the button is hidden and disabled and a progress bar shows; showError puts
 * the form back.
 */
package com.sellero.driver.login

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.iid.FirebaseInstanceId
import com.sellero.driver.DriverApplication
import com.sellero.driver.R
import com.sellero.driver.injection.components.DaggerViewComponent
import com.sellero.driver.main.MainActivity
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_authorization.*

class AuthorizationActivity : AppCompatActivity(), AuthorizationView {
    // Injection runs in the initializer, so presenter is already set when onCreate uses it.
    init {
        DaggerViewComponent.builder()
                .applicationComponent(DriverApplication.component())
                .build()
                .inject(this)
    }

    @Inject
    lateinit var presenter: AuthorizationPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_authorization)

        presenter.takeView(this)

        // Returning true consumes every editor action, such as the keyboard's done key, and starts
        // authorization.
        authorizationFieldEditText.setOnEditorActionListener { _, _, _ ->
            authorize()
            true
        }
        authorizationAuthorizeButton.setOnClickListener {
            authorize()
        }
    }

    override fun onDestroy() {
        presenter.dropView(this)
        super.onDestroy()
    }

    private fun authorize() {
        authorizationErrorTextView.visibility = View.GONE
        authorizationLoadingProgressBar.visibility = View.VISIBLE
        authorizationAuthorizeButton.isEnabled = false
        authorizationAuthorizeButton.visibility = View.GONE
        // The token can be null if Firebase has not issued one yet.
        presenter.authorize(authorizationFieldEditText.text.toString(), FirebaseInstanceId.getInstance().token)
    }

    override fun authorized() {
        startActivity(Intent(applicationContext, MainActivity::class.java))
        // finish removes this screen, so pressing back does not return to it.
        finish()
    }

    override fun showError(error: String) {
        authorizationErrorTextView.text = error
        authorizationErrorTextView.visibility = View.VISIBLE
        authorizationAuthorizeButton.visibility = View.VISIBLE
        authorizationAuthorizeButton.isEnabled = true
        authorizationLoadingProgressBar.visibility = View.GONE
    }
}
