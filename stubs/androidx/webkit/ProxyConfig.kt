// Stand-in for androidx.webkit's ProxyConfig: keeps the proxy rules it is built with.
package androidx.webkit

/**
 * Rules are kept as strings, while androidx.webkit reports ProxyRule objects.
 */
class ProxyConfig private constructor(val proxyRules: List<String>) {

    class Builder {
        private val rules = mutableListOf<String>()

        fun addProxyRule(proxyUrl: String) = apply { rules.add(proxyUrl) }

        fun build() = ProxyConfig(rules.toList())
    }
}
