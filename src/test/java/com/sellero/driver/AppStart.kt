package com.sellero.driver

import android.app.Activity
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.impl.WorkManagerImpl
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command: `mvn -q test -Dtest=AppStart` runs the app in Robolectric, its host, and shows
 * its first screen, with the backend stand-in running (AppHarness). It prints the texts on the
 * screen and writes target/app-start.png.
 *
 * Surefire's default run leaves this class out (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    /** The backend stand-in, started on loopback with the app pointed at it. */
    @get:Rule
    val app = AppHarness()

    @Test
    fun start() {
        val root = launch().window.decorView
        screenTexts(root).forEach { println(it) }

        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/app-start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${png.absolutePath}")
    }

    companion object {
        /**
         * The host's part: Robolectric has created the Application that the manifest names and
         * called its onCreate; this creates the manifest's content providers, which Android creates
         * as the app's process starts and Robolectric leaves to the test, then starts the
         * manifest's launcher activity, as the home screen would, and idles the main looper.
         */
        fun launch(): Activity {
            val context = RuntimeEnvironment.getApplication()
            // A new process has no WorkManager yet; Robolectric keeps library statics across starts.
            WorkManagerImpl.setDelegate(null)
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS)
                .providers?.forEach {
                    @Suppress("UNCHECKED_CAST")
                    Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
                }
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            return activity
        }

        /**
         * The texts of the shown views in layout order, each after its view's class; an empty
         * field shows its hint.
         */
        fun screenTexts(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is ViewGroup -> (0 until view.childCount).flatMap { screenTexts(view.getChildAt(it)) }
            view is TextView -> listOfNotNull(
                view.text.ifEmpty { view.hint }?.toString()?.ifEmpty { null }
                    ?.let { "${view.javaClass.simpleName}: $it" })
            else -> emptyList()
        }
    }
}
