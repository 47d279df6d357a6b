/*
 * Keeps a WebView proxy choice in private shared preferences and applies it through the
 * androidx.webkit ProxyController override. saveAndApplyProxy and clearProxy first check feature
 * support, then change the override, and write preferences only once WebView confirms the change.
 * applySavedProxyIfAny reads the same keys back to reapply a stored rule. Each builds the rule as
 * scheme plus host and port, where any type other than "socks5" becomes http.
 */
package com.example.chatapp

import android.content.Context
import android.content.SharedPreferences
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature

/**
 * مدیریت تنظیمات پروکسی WebView
 */
object ProxyHelper {

    private const val PREFS_NAME = "chat_app_prefs"
    private const val KEY_PROXY_ENABLED = "proxy_enabled"
    private const val KEY_PROXY_TYPE = "proxy_type"
    private const val KEY_PROXY_HOST = "proxy_host"
    private const val KEY_PROXY_PORT = "proxy_port"

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    data class ProxySettings(
        val enabled: Boolean,
        val type: String, // "http" یا "socks5"
        val host: String,
        val port: String
    )

    /**
     * Missing keys fall back to disabled, "http", and empty host and port, so an unset store
     * yields a disabled setting.
     */
    fun getSavedProxy(context: Context): ProxySettings {
        val p = prefs(context)
        return ProxySettings(
            enabled = p.getBoolean(KEY_PROXY_ENABLED, false),
            type = p.getString(KEY_PROXY_TYPE, "http") ?: "http",
            host = p.getString(KEY_PROXY_HOST, "") ?: "",
            port = p.getString(KEY_PROXY_PORT, "") ?: ""
        )
    }

    /**
     * اعمال و ذخیره پروکسی
     * @param onResult callback - موفقیت یا خطا
     */
    fun saveAndApplyProxy(
        context: Context,
        type: String,
        host: String,
        port: String,
        onResult: (success: Boolean, message: String) -> Unit
    ) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            onResult(false, "این نسخه‌ی WebView از پروکسی پشتیبانی نمی‌کنه")
            return
        }

        // Only blankness is checked; the port is not parsed, so a value like "abc" passes here and
        // any failure comes from the builder or the override call.
        if (host.isBlank() || port.isBlank()) {
            onResult(false, "آدرس یا پورت پروکسی نامعتبره")
            return
        }

        val scheme = if (type == "socks5") "socks5://" else "http://"
        val proxyRule = "$scheme$host:$port"

        try {
            val config = ProxyConfig.Builder()
                .addProxyRule(proxyRule)
                .build()

            // The executor runs the listener directly on whichever thread WebView invokes it from.
            // Settings are saved and success reported only after the override takes effect, so
            // onResult may arrive off the caller's thread.
            ProxyController.getInstance().setProxyOverride(
                config,
                { it.run() }, // executor
                Runnable {
                    prefs(context).edit()
                        .putBoolean(KEY_PROXY_ENABLED, true)
                        .putString(KEY_PROXY_TYPE, type)
                        .putString(KEY_PROXY_HOST, host)
                        .putString(KEY_PROXY_PORT, port)
                        .apply()
                    onResult(true, "پروکسی فعال شد")
                }
            )
        } catch (e: Exception) {
            // Errors from building or setting the override are reported through onResult rather
            // than thrown, and nothing is saved in that case.
            onResult(false, "خطا در تنظیم پروکسی: ${e.message}")
        }
    }

    /**
     * غیرفعال کردن پروکسی
     */
    fun clearProxy(context: Context, onResult: (success: Boolean, message: String) -> Unit) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            onResult(false, "این نسخه‌ی WebView از پروکسی پشتیبانی نمی‌کنه")
            return
        }

        try {
            ProxyController.getInstance().clearProxyOverride(
                { it.run() },
                Runnable {
                    // Only the enabled flag is turned off; type, host and port remain stored.
                    prefs(context).edit().putBoolean(KEY_PROXY_ENABLED, false).apply()
                    onResult(true, "پروکسی غیرفعال شد")
                }
            )
        } catch (e: Exception) {
            onResult(false, "خطا در غیرفعال‌سازی پروکسی: ${e.message}")
        }
    }

    /**
     * اعمال proxy ذخیره شده در صورت وجود
     */
    fun applySavedProxyIfAny(context: Context) {
        val saved = getSavedProxy(context)
        // The proxy is reapplied only when it is enabled, host and port are present, and the
        // feature is supported; otherwise nothing happens.
        if (saved.enabled && saved.host.isNotBlank() && saved.port.isNotBlank()
            && WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)
        ) {
            val scheme = if (saved.type == "socks5") "socks5://" else "http://"
            val proxyRule = "${scheme}${saved.host}:${saved.port}"

            try {
                val config = ProxyConfig.Builder().addProxyRule(proxyRule).build()
                // The empty listener means no preference write and no feedback once the override
                // applies.
                ProxyController.getInstance().setProxyOverride(config, { it.run() }, Runnable {})
            } catch (e: Exception) {
                // silent fail
            }
        }
    }
}
