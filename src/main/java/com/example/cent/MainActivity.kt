/*
 * Shows the game page in a full-screen WebView after startup values arrive through MainViewModel.
 * Each value from loadOAID is collected on the IO dispatcher and then switches to Main to start
 * loadConfig and call reportActivate. Each URL from loadConfig is then passed to loadUrl, which
 * configures the WebView and loads the page. Page navigations are routed by scheme: weixin and
 * alipays links go out as intents, and all other URLs stay in the WebView.
 */
package com.example.cent

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.cent.vm.MainViewModel
import java.net.URISyntaxException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class MainActivity : AppCompatActivity() {

    private val vm by viewModels<MainViewModel>()

    companion object {
        // Matched with startsWith against navigation URLs to send payment links to an outside app.
        const val WECHAT_PAY_SCHEME = "weixin"
        const val ALIPAY_PAY_SCHEME = "alipays"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        vm.checkChannelInfo()
        initData()
        initView()
    }

    /**
     * Enters sticky immersive mode with the status and navigation bars hidden.
     */
    private fun initView() {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        val decorView: View = window.decorView
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        // Hide the system bars again whenever they become visible
        decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            }
        }
    }


    /**
     * One OAID emission means one config load and one activation report, and each further emission
     * repeats both.
     */
    private fun initData() {

        vm.loadOAID(this).apply {
            lifecycleScope.launch(Dispatchers.IO) {
                collect {
                    withContext(Dispatchers.Main) {
                        loadConfig()
                        //SDK激活上报
                        vm.reportActivate()
                    }
                }
            }
        }
    }


    /**
     * Every emitted URL looks up R.id.web_view again and reruns loadUrl, which replaces its
     * settings and its client.
     */
    private fun loadConfig() {
        vm.loadConfig().apply {
            lifecycleScope.launch(Dispatchers.IO) {
                collect {
                    withContext(Dispatchers.Main) {
                        val webView = findViewById<WebView>(R.id.web_view)
                        loadUrl(webView, it)
                    }
                }
            }
        }

    }

    private fun loadUrl(webView: WebView, gameUrl: String) {
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(true)
        webView.settings.builtInZoomControls = true
        // Wide viewport plus overview mode fits the page to the screen width.
        webView.settings.useWideViewPort = true
        webView.settings.domStorageEnabled = true
        webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webView.settings.loadWithOverviewMode = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, gameUrl)
            }

            // Returning true stops the default handling, so even plain links are reloaded here by
            // hand; a null URL returns false and the WebView proceeds on its own.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                super.shouldOverrideUrlLoading(view, url)
                url?.run {
                    if (startsWith(WECHAT_PAY_SCHEME)) {
                        startWxByUrl(this)
                        return true
                    } else if (startsWith(ALIPAY_PAY_SCHEME)) {
                        startAlipayByUrl(this)
                        return true
                    }
                    view?.loadUrl(this)
                    return true
                }
                return false
            }
        }
        // The page loads only after the client is set, so links on the first page are already
        // routed.
        webView.loadUrl(gameUrl)
    }

    /**
     * ACTION_VIEW with no explicit target lets the system choose the app that handles the URL; if
     * no app can, a short toast says WeChat isn't installed.
     */
    private fun startWxByUrl(wxUrl: String) {
        try {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(wxUrl)
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "未安装微信，请安装后尝试", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * URI_INTENT_SCHEME accepts intent: syntax; adding CATEGORY_BROWSABLE and clearing the
     * component and selector keeps the parsed URL from naming a specific target component.
     */
    private fun startAlipayByUrl(url: String) {
        try {
            val intent = Intent.parseUri(
                url,
                Intent.URI_INTENT_SCHEME
            )
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            startActivity(intent)
        } catch (e: URISyntaxException) {
            e.printStackTrace()
            Toast.makeText(this, "未安装支付宝，请安装后尝试", Toast.LENGTH_SHORT).show()
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "未安装支付宝，请安装后尝试", Toast.LENGTH_SHORT).show()
        }
    }
}
