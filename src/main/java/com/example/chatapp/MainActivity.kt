/*
 * Opens the chat page: the WebView gets JavaScript turned on and loads the address passed in the
 * target_url extra.
 */
package com.example.chatapp

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * صفحه‌ی چت: آدرسی که منو با کلید target_url می‌فرسته داخل WebView باز میشه
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val webView = findViewById<WebView>(R.id.webview)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps links inside the WebView instead of handing them to a browser.
        webView.webViewClient = WebViewClient()
        // With no target_url extra, nothing is loaded and the WebView stays blank.
        intent.getStringExtra("target_url")?.let { webView.loadUrl(it) }
    }
}
