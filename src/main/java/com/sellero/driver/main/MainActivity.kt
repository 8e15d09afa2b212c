/*
 * Hosts a Conductor router in the activity's container, with a MainController tagged "Home" as its
 * root. Back presses, activity results and permission results all go to the router first.
 * Permission results are sent to the child controller that MainController currently shows.
 */
package com.sellero.driver.main

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.bluelinelabs.conductor.ChangeHandlerFrameLayout
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.sellero.driver.R

class MainActivity : AppCompatActivity() {
    lateinit var router: Router

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        router = Conductor.attachRouter(
            this, findViewById<ChangeHandlerFrameLayout>(R.id.mainActivityContainer), savedInstanceState
        )
        // After a restore the router already holds its saved stack, so the root is only set on
        // first creation.
        if (!router.hasRootController()) {
            router.setRoot(RouterTransaction.with(MainController()).tag("Home"))
        }
    }

    override fun onBackPressed() {
        // The activity handles Back only when the router has nothing left to pop.
        if (!router.handleBack()) {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        router.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The router delivers the result to the controller whose instanceId matches. An empty id
        // is used when no MainController is tagged "Home" or it has no current child.
        router.onRequestPermissionsResult(
            when (val controller =
                router.getControllerWithTag("Home") as? MainController) {
                null -> ""
                else -> controller.getCurrentController()?.instanceId ?: ""
            }, requestCode, permissions, grantResults
        )
    }

    companion object {
        private const val HOME = "HOME"
    }
}
