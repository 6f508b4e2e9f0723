package com.example.cent

import android.Manifest
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.GameServer

/**
 * The start. On a device Android launches MainActivity; here Robolectric is that host. Left out of
 * the plain test run: `mvn test -Dtest=LaunchApp` starts the app against the stand-in game server
 * and prints the page it loaded and the reports the server recorded.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun start() {
        val webView = launch().get().findViewById<WebView>(R.id.web_view)
        println("Loaded: " + loadedUrl(webView))
        waitFor { server.activations.isNotEmpty() }
        println("Server recorded activations: " + server.activations)
    }
}

/** One stand-in game server on loopback; the API setting points the app at it. */
val server: GameServer by lazy { GameServer().also { System.setProperty("api.base_url", it.url) } }

/** Starts MainActivity with its launcher intent, on a device with an ANDROID_ID, as an installed app. */
fun launch(): ActivityController<MainActivity> {
    // Touching server starts it on first use and sets api.base_url before the activity reads it.
    server
    val app = RuntimeEnvironment.getApplication()
    // Tests expect this ANDROID_ID when no OAID is set.
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-id-1")
    // Granted on every launch, because a test may have denied it.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
    // setup() drives the activity through create, start and resume, so it is visible on return.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/** Runs the main looper until [done] holds, for ten seconds at most. */
fun waitFor(done: () -> Boolean): Boolean {
    // Ten seconds at most, checked every 20 ms.
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        // Idling runs tasks posted to the main looper, so work handed over from background threads
        // is delivered.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

fun loadedUrl(webView: WebView): String? {
    // Returns null when no page has loaded within the ten seconds.
    waitFor { shadowOf(webView).lastLoadedUrl != null }
    return shadowOf(webView).lastLoadedUrl
}
