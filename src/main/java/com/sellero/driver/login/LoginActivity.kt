/*
 * Runs the phone-number login screen and passes the entered number to the injected LoginPresenter,
 * which the activity serves as its LoginView. The presenter is attached in onCreate and detached
 * in onDestroy. If READ_PHONE_STATE is granted, the number field is pre-filled from the SIM. A
 * login attempt locks the form until one of the LoginView callbacks restores it or leaves the
 * screen. A LOGIN_ERROR extra in the starting intent is shown as soon as the screen opens.
 */
package com.sellero.driver.login

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.telephony.TelephonyManager
import android.util.Patterns
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible

import com.sellero.driver.DriverApplication
import com.sellero.driver.R
import com.sellero.driver.injection.components.DaggerViewComponent
import com.sellero.driver.dalladex.CameraInstallerActivity
import com.sellero.driver.main.MainActivity
import com.splunk.mint.Mint

import javax.inject.Inject

class LoginActivity : AppCompatActivity(), LoginView {
    @Inject lateinit var presenter: LoginPresenter

    /**
     * Injection runs in the constructor, so DriverApplication.component() must already exist and
     * presenter is set before onCreate calls takeView.
     */
    init {
        DaggerViewComponent.builder()
            .applicationComponent(DriverApplication.component()).build()
            .inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById call below, including the ones inside
        // showError and tryToAutoFillPhoneNumber.
        setContentView(R.layout.activity_login)
        window.setBackgroundDrawableResource(R.drawable.window_background)
        presenter.takeView(this)

        // The watcher is added before the auto-fill, so a number set from the SIM is formatted the
        // same way as typed input.
        findViewById<EditText>(R.id.loginPhoneNumberEditText).addTextChangedListener(PhoneNumberFormattingTextWatcher())

        askForPhonePermissions()

        // MainController.closeWithError starts this activity with this extra, so its message is
        // shown and the form is re-enabled through showError.
        intent?.extras?.apply {
            getString(LOGIN_ERROR)?.let { showError(it) }
        }

        findViewById<Button>(R.id.loginLoginButton).setOnClickListener {
            login()
        }
        // Any editor action submits, whatever its action id, and returning true consumes it so the
        // keyboard does no default handling.
        findViewById<EditText>(R.id.loginPhoneNumberEditText).setOnEditorActionListener { _, _, _ ->
            login()
            true
        }
    }

    /**
     * When the permission is missing, auto-fill waits for onRequestPermissionsResult; when it is
     * already granted, the field is filled at once.
     */
    private fun askForPhonePermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.READ_PHONE_STATE),
                PHONE_STATE_PERMISSION_REQUEST_ID
            )
        } else {
            tryToAutoFillPhoneNumber()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults, as when the request is cancelled, or a denial leaves the field as
        // the user left it.
        if (requestCode == PHONE_STATE_PERMISSION_REQUEST_ID && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            tryToAutoFillPhoneNumber()
        }
    }

    @SuppressLint("HardwareIds")
    private fun tryToAutoFillPhoneNumber() {
        val telephoneManager = (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        // A null line number, or one that Patterns.PHONE rejects such as an empty string, leaves
        // the field unchanged.
        telephoneManager.line1Number?.also {
            if (Patterns.PHONE.matcher(it).matches())
                findViewById<EditText>(R.id.loginPhoneNumberEditText).setText(it)
        }
    }

    override fun onDestroy() {
        presenter.dropView(this)
        super.onDestroy()
    }

    /**
     * The form is locked before the presenter is called, so a second tap or editor action cannot
     * start a parallel attempt while one is pending.
     */
    private fun login() {
        hideLogin()
        Mint.leaveBreadcrumb("attempted to log in")
        presenter.login(findViewById<EditText>(R.id.loginPhoneNumberEditText).text.toString())
    }

    /**
     * Hides any earlier error; showLogin does not bring it back, only showError does.
     */
    override fun hideLogin() {
        findViewById<EditText>(R.id.loginPhoneNumberEditText).isEnabled = false
        findViewById<TextView>(R.id.loginErrorTextView).isGone = true
        findViewById<ProgressBar>(R.id.loginLoadingProgressBar).isVisible = true
        findViewById<Button>(R.id.loginLoginButton).isGone = true
    }

    override fun showLogin() {
        findViewById<EditText>(R.id.loginPhoneNumberEditText).isEnabled = true
        findViewById<ProgressBar>(R.id.loginLoadingProgressBar).isGone = true
        findViewById<Button>(R.id.loginLoginButton).isVisible = true
    }

    override fun showError(error: String) {
        findViewById<TextView>(R.id.loginErrorTextView).isVisible = true
        findViewById<TextView>(R.id.loginErrorTextView).text = error
        showLogin()
    }

    /**
     * finish() removes the login screen, so Back from the next screen does not return here.
     */
    override fun continueToAuth() {
        Mint.leaveBreadcrumb("continued to authentication")
        startActivity(Intent(applicationContext, AuthorizationActivity::class.java)
        )
        finish()
    }

    override fun bypassLogin() {
        Mint.leaveBreadcrumb("bypassed login")
        startActivity(
            Intent(applicationContext, MainActivity::class.java)
        )
        finish()
    }

    /**
     * The activity stays open under the installer, with an emptied, re-enabled form to return to.
     */
    override fun startInstaller() {
        startActivity(
            Intent(applicationContext, CameraInstallerActivity::class.java)
        )
        findViewById<EditText>(R.id.loginPhoneNumberEditText).setText("")
        showLogin()
    }

    companion object {
        /**
         * Request code matched in onRequestPermissionsResult to recognise this activity's
         * phone-state request.
         */
        private val PHONE_STATE_PERMISSION_REQUEST_ID = 254
        val LOGIN_ERROR = "LOGIN_ERROR"
    }
}
