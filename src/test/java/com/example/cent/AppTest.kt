/*
 * Runs MainActivity under Robolectric and checks what it does at start: the full-screen window,
 * the channel read from the APK's zip comment, the device id taken from OAID, ANDROID_ID or IMEI,
 * the game URL, the activation report, URL routing in the WebView client, network labels and the
 * observe helper. Tests start the app through launch(), run the main looper with waitFor, and read
 * the reports that the shared server collects. The msa.oaid property is cleared after each test,
 * and appApiServices and SDK_INT are put back in finally blocks.
 */
package com.example.cent

import android.Manifest.permission.ACCESS_NETWORK_STATE
import android.Manifest.permission.READ_PHONE_STATE
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import com.example.cent.api.AppApiServices
import com.example.cent.api.appApiServices
import com.example.cent.api.observe
import com.example.cent.util.DeviceUtil
import com.example.cent.util.NetWorkUtil
import com.example.cent.vm.MainViewModel
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The three flags the activity must keep set; the test masks with them so that other
     * visibility bits don't matter.
     */
    private val hidden = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

    private fun webView(activity: MainActivity) = activity.findViewById<WebView>(R.id.web_view)

    private fun viewModel(activity: MainActivity) = ViewModelProvider(activity)[MainViewModel::class.java]

    private val connectivity get() = shadowOf(app.getSystemService(ConnectivityManager::class.java))

    /**
     * A connected, available NetworkInfo of the given type and subtype, used both as the active
     * network and as a per-type network.
     */
    private fun connected(type: Int, subtype: Int = 0) = ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED
    )

    /**
     * subtypeName is only set when given, so a test can pair NETWORK_TYPE_UNKNOWN with a name such
     * as "WCDMA" and check that the label then comes from the name.
     */
    private fun network(type: Int, subtype: Int = 0, subtypeName: String? = null) {
        val info = connected(type, subtype)
        subtypeName?.let { info.setSubtype(subtype, it) }
        connectivity.setActiveNetworkInfo(info)
    }

    /**
     * MdidSdkHelper reads msa.oaid on every launch, so a value left behind would change the device
     * id that later tests see.
     */
    @After
    fun clearOaid() {
        System.clearProperty("msa.oaid")
    }

    @Test
    fun startsFullScreenAndHidesTheBarsAgain() {
        val activity = launch().get()
        assertSame(app, App.instance)
        assertTrue(webView(activity) is WebView)
        val flags = activity.window.attributes.flags
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val decor = activity.window.decorView
        assertEquals(hidden, decor.systemUiVisibility and hidden)
        // Clearing the flags and sending the change by hand checks that the activity hides the
        // bars again when the system shows them.
        decor.systemUiVisibility = 0
        decor.dispatchSystemUiVisibilityChanged(0)
        assertEquals(hidden, decor.systemUiVisibility and hidden)
    }

    @Test
    fun readsTheChannelFromTheApkCommentElseFallsBack() {
        // The helper rewrites this one file; pointing sourceDir at it makes Utils.getApkPath
        // return it in place of the real install.
        val apk = File.createTempFile("app", ".apk").apply { deleteOnExit() }
        fun writeApk(comment: String?) = ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("classes.dex"))
            it.write(ByteArray(200))
            it.closeEntry()
            it.setComment(comment)
        }
        app.applicationInfo.sourceDir = apk.path
        // The channel pair is stored as JSON in the zip comment, and the activation report sent to
        // the server must carry the same pair.
        writeApk("""{"channel":"store","sub_channel":"spring"}""")
        launch().get()
        assertEquals("store" to "spring", AppConfig.channel to AppConfig.sub_channel)
        assertTrue(waitFor {
            server.activations.any { it["channel"].asString == "store" && it["sub_channel"].asString == "spring" }
        })
        // A null comment leaves no channel data, so the expected pair is the fallback ("parent",
        // "child").
        writeApk(null)
        launch().get()
        assertEquals("parent" to "child", AppConfig.channel to AppConfig.sub_channel)
    }

    @Test
    fun sendsTheOaidElseTheAndroidId() {
        System.setProperty("msa.oaid", "oaid-3")
        val withOaid = launch().get()
        assertEquals("oaid-3", AppConfig.OAID)
        assertEquals(listOf("oaid-3"), viewModel(withOaid).oaidFlow.replayCache)
        // The trailing "&" makes sure the whole device_imei value is the OAID and not just a
        // prefix of it.
        assertTrue(loadedUrl(webView(withOaid))!!.contains("device_imei=oaid-3&"))
        System.clearProperty("msa.oaid")
        // With the property cleared, the SDK reports no support with an empty OAID, so the flow
        // gets the ANDROID_ID that launch() stores.
        assertEquals(listOf("android-id-1"), viewModel(launch().get()).oaidFlow.replayCache)
        shadowOf(app).grantPermissions(READ_PHONE_STATE)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setDeviceId("imei-9")
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static shared by every test, so it is forced to N_MR1 (25) only for this
        // call and restored in the finally block.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
        try {
            assertEquals("imei-9", DeviceUtil.getDeviceId())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun loadsTheGamePageWithTheDeviceInItsUrl() {
        network(ConnectivityManager.TYPE_WIFI)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkOperatorName("Cent Net")
        val webView = webView(launch().get())
        val url = loadedUrl(webView)!!
        // msa.oaid is unset here, so device_imei is expected to be empty in the URL.
        assertTrue(url, url.startsWith("https://games.example/game/center/hplay/game_id/31?client=h5&device_imei=&"))
        for (part in listOf("device_model=${Build.BRAND}_${Build.DEVICE}&", "device_network=WIFI&",
                "device_isp=Cent%20Net&", "app_pack=com.example.cent")) {
            assertTrue(url, url.contains(part))
        }
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && useWideViewPort && supportZoom())
        }
    }

    @Test
    fun anAnswerThatDoesNotDecryptLoadsNoPage() {
        val real = appApiServices
        val calls = AtomicInteger()
        // The fake answers in the same two-element shape that the server uses, but its first
        // element is not valid cipher text for the app's key.
        appApiServices = object : AppApiServices {
            override suspend fun load(fields: Map<String, String>): Any =
                listOf("bm90IGNpcGhlcnRleHQ=", "0000000000000000").also { calls.incrementAndGet() }
        }
        try {
            val activity = launch().get()
            // The test waits until both load calls have been made. The sleep and the extra looper
            // idle then let any late main-thread work run before the test checks that no page was
            // loaded and that the activity was not closed.
            assertTrue(waitFor { calls.get() == 2 })
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(shadowOf(webView(activity)).lastLoadedUrl)
            assertFalse(activity.isFinishing)
        } finally {
            // appApiServices is a global, so it must be restored or later tests would talk to the
            // fake.
            appApiServices = real
        }
    }

    @Test
    fun reportsTheActivation() {
        System.setProperty("msa.oaid", "oaid-5")
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE)
        launch().get()
        // The server and its activations list are shared across tests, so reports are filtered by
        // this test's OAID; single() then checks that launch sent exactly one of them.
        val reports = { server.activations.filter { it["device_imei"].asString == "oaid-5" } }
        assertTrue(waitFor { reports().isNotEmpty() })
        val report = reports().single()
        assertEquals("parent" to "child", report["channel"].asString to report["sub_channel"].asString)
        // An active mobile network with subtype LTE must be reported as "4G".
        assertEquals("4G", report["device_network"].asString)
        assertEquals("Android" + Build.VERSION.RELEASE, report["device_os"].asString)
        assertEquals("1", report["sdk_ver"].asString)
    }

    @Test
    fun sendsPaymentLinksOutAndLoadsOtherLinksInPlace() {
        val activity = launch().get()
        val webView = webView(activity)
        loadedUrl(webView)
        val client = webView.webViewClient
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?id=1"))
        val wechat = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "weixin://wap/pay?id=1", wechat.action to wechat.dataString)
        assertTrue(client.shouldOverrideUrlLoading(webView, "alipays://pay?id=2"))
        val alipay = shadowOf(activity).nextStartedActivity
        assertEquals("alipays://pay?id=2", alipay.dataString)
        assertTrue(alipay.hasCategory(Intent.CATEGORY_BROWSABLE))
        // An https link returns true, but it is loaded in the same WebView rather than handed to
        // another app.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://games.example/next"))
        assertEquals("https://games.example/next", shadowOf(webView).lastLoadedUrl)
        assertFalse(client.shouldOverrideUrlLoading(webView, null as String?))

        // With activity checking on, starting an intent that no app resolves throws, so the client
        // must show its toast.
        shadowOf(app).checkActivities(true)
        client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?id=3")
        assertEquals("未安装微信，请安装后尝试", ShadowToast.getTextOfLatestToast())
        client.shouldOverrideUrlLoading(webView, "alipays://pay?id=4")
        assertEquals("未安装支付宝，请安装后尝试", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun namesTheNetworkType() {
        val type = { NetWorkUtil.getNetType().label }
        // Without ACCESS_NETWORK_STATE the label is "UNKNOWN" rather than an error.
        shadowOf(app).denyPermissions(ACCESS_NETWORK_STATE)
        assertEquals("UNKNOWN", type())
        shadowOf(app).grantPermissions(ACCESS_NETWORK_STATE)
        network(ConnectivityManager.TYPE_WIFI)
        assertEquals("WIFI", type())
        val bySubtype = mapOf(TelephonyManager.NETWORK_TYPE_EDGE to "2G", TelephonyManager.NETWORK_TYPE_UMTS to "3G",
            TelephonyManager.NETWORK_TYPE_LTE to "4G", TelephonyManager.NETWORK_TYPE_NR to "5G")
        for ((subtype, label) in bySubtype) {
            network(ConnectivityManager.TYPE_MOBILE, subtype)
            assertEquals(label, type())
        }
        // NETWORK_TYPE_UNKNOWN falls back to the subtype name: "WCDMA" gives "3G", and an unknown
        // name gives "UNKNOWN".
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UNKNOWN, "WCDMA")
        assertEquals("3G", type())
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UNKNOWN, "other")
        assertEquals("UNKNOWN", type())
        // With no active network the label is empty. An ethernet network that is registered but
        // not active is then named "TYPE_ETHERNET".
        connectivity.setActiveNetworkInfo(null)
        assertEquals("", type())
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, connected(ConnectivityManager.TYPE_ETHERNET))
        assertEquals("TYPE_ETHERNET", type())
    }

    @Test
    fun observeHandsValuesToTheMainThreadUntilDestroyed() {
        val controller = launch()
        val flow = MutableSharedFlow<Int>()
        val seen = mutableListOf<Pair<Int, Boolean>>()
        controller.get().observe(flow) { seen += it to (Looper.myLooper() == Looper.getMainLooper()) }
        // A MutableSharedFlow without replay drops what is emitted while nobody collects, so the
        // test waits for the collector before emitting.
        assertTrue(waitFor { flow.subscriptionCount.value == 1 })
        runBlocking { flow.emit(7) }
        assertTrue(waitFor { seen.isNotEmpty() })
        // The pair's Boolean records that the callback ran on the main looper.
        assertEquals(listOf(7 to true), seen)
        controller.destroy()
        // A subscription count back at zero shows that destroying the activity cancelled the
        // collection.
        assertTrue(waitFor { flow.subscriptionCount.value == 0 })
    }
}
