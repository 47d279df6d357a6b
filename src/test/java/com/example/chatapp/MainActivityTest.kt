/*
 * Checks that MainActivity passes the target_url extra to its WebView unchanged and turns on
 * JavaScript, reading the load from Robolectric's WebView shadow.
 */
package com.example.chatapp

import android.content.Intent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun loadsTargetUrlInWebViewWithJavaScript() {
        val url = "https://chat.test/room/"
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("target_url", url)
        val webView = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            .findViewById<WebView>(R.id.webview)

        // lastLoadedUrl records the loadUrl argument, since no page is fetched under Robolectric.
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
    }
}
