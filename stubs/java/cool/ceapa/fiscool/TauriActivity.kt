package cool.ceapa.fiscool

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/**
 * Stand-in for the Tauri runtime's TauriActivity (the host program, not rebuilt here; see README).
 * It makes the WebView, shows it and hands it to [onWebViewCreate], which the app overrides.
 */
abstract class TauriActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        setContentView(webView)
        onWebViewCreate(webView)
    }

    open fun onWebViewCreate(webView: WebView) {}
}
