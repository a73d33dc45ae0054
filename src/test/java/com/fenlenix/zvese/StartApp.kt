package com.fenlenix.zvese

import android.os.Looper
import android.view.View
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app on the Android host here (Robolectric): launches MainActivity, lets the
 * launch-cover time pass and prints what the WebView loaded and what the bundle loader serves.
 * Not a test: JUnit is only the way into Robolectric. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun launch() {
        val activity = TestHost.start().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val url = TestHost.web(activity).lastLoadedUrl
        val page = TestHost.serve(activity, url)
        println("WebView loaded: $url")
        println("Served: ${page?.mimeType}, first line: ${TestHost.body(page)?.lineSequence()?.first()}")
        println("Launch cover gone: ${activity.findViewById<View>(R.id.launchCover).visibility == View.GONE}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
