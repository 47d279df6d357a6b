// Stand-in for androidx.webkit's ProxyController, in place of the WebView's network stack: it holds
// the override in force (proxyOverride, null after a clear) and, like the WebView, rejects a rule it
// can't parse as scheme://host:port with a port from 1 to 65535.
package androidx.webkit

import java.net.URI
import java.net.URISyntaxException
import java.util.concurrent.Executor

class ProxyController private constructor() {

    /**
     * Exposes the override in force, which androidx.webkit's ProxyController has no getter for.
     */
    var proxyOverride: ProxyConfig? = null
        private set

    fun setProxyOverride(proxyConfig: ProxyConfig, executor: Executor, listener: Runnable) {
        proxyConfig.proxyRules.forEach(::checkRule)
        proxyOverride = proxyConfig
        executor.execute(listener)
    }

    fun clearProxyOverride(executor: Executor, listener: Runnable) {
        proxyOverride = null
        executor.execute(listener)
    }

    private fun checkRule(rule: String) {
        val uri = try {
            URI(rule)
        } catch (e: URISyntaxException) {
            throw IllegalArgumentException("Invalid proxy rule: $rule", e)
        }
        require(uri.scheme != null && uri.host != null && uri.port in 1..65535 && uri.rawPath.isNullOrEmpty()) {
            "Invalid proxy rule: $rule"
        }
    }

    companion object {
        private val instance = ProxyController()

        @JvmStatic
        fun getInstance() = instance
    }
}
