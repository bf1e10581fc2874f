/*
 * Shows a WebView, then loads the web URL from LegacyDomainManager on the UI thread once a refresh
 * on a worker thread has finished.
 */
package com.telsanor.app

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import com.telsanor.app.core.config.LegacyDomainManager
import kotlin.concurrent.thread

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        LegacyDomainManager.init(this)
        // The refresh blocks, so it stays off the UI thread.
        thread {
            LegacyDomainManager.refreshBlocking()
            runOnUiThread { webView.loadUrl(LegacyDomainManager.webUrl()) }
        }
    }
}
