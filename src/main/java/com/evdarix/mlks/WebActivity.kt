/*
 * Loads the URL extra, when present, into a full-screen WebView and uses the TITLE extra as the
 * activity title. Because a WebViewClient is set, links the user follows keep loading inside the
 * view.
 */
package com.evdarix.mlks

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class WebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        title = intent.getStringExtra("TITLE")
        intent.getStringExtra("URL")?.let { webView.loadUrl(it) }
    }
}
