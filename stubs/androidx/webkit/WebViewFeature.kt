// Stand-in for androidx.webkit's WebViewFeature: the stand-in WebView (ProxyController) supports
// proxy override and nothing else.
package androidx.webkit

object WebViewFeature {
    const val PROXY_OVERRIDE = "PROXY_OVERRIDE"

    /**
     * Fixed answer; the library asks the installed WebView.
     */
    fun isFeatureSupported(feature: String): Boolean = feature == PROXY_OVERRIDE
}
