/*
 * Serves as a launcher menu that picks a chat address, hands it to MainActivity and then closes
 * itself. The address comes from a saved custom entry, from a JSON config fetched over HTTP, or
 * from a built-in Base64 fallback when the fetch fails. Config reads run on the IO dispatcher, and
 * their results are handled back on the main thread. The same config also drives an optional
 * update prompt that compares its app_version_code with the installed version. A proxy dialog
 * collects a type, host and port and passes them to ProxyHelper, which reports back through a
 * callback message.
 */
package com.example.chatapp

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * منوی اولیه برای انتخاب بین آدرس دریافت‌شده از فایل کانفیگ یا آدرس اختصاصی ذخیره‌شده
 * همچنین شامل تنظیمات پروکسی (مثل تلگرام)
 */
class MainMenuActivity : AppCompatActivity() {

    /**
     * Preference file and key names; a value under KEY_CUSTOM_DOMAIN makes onCreate skip the menu
     * and open that address directly.
     */
    companion object {
        const val PREFS_NAME = "chat_app_prefs"
        const val KEY_CUSTOM_DOMAIN = "custom_domain"
        const val KEY_REMOTE_DOMAIN = "remote_domain" // آدرس گرفته‌شده از کانفیگ
    }

    /**
     * Set in onCreate before any button can fire, so the click handlers and coroutines can read it
     * without a null check.
     */
    private lateinit var prefs: SharedPreferences

    // لینک فایل کانفیگ
    // نمونه فایل config.json:
    // { "chat_domain": "https://...", "app_version_code": 5, "apk_url": "https://..." }
    private val configUrl = System.getProperty("chatapp.config_url") ?: "https://storage.example/config.json?versionId="

    // آدرس پیش‌فرض داخلی (Base64)
    private val fallbackEncodedDomain = "aHR0cHM6Ly95ZWtwYXJzaS5taXN0eS12YWxlLmNvbS5hdS9jaGF0Lw=="

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_menu)

        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // Quick entry uses the fetched address for this launch only and writes nothing to
        // preferences.
        findViewById<Button>(R.id.btn_quick).setOnClickListener {
            fetchConfigAndOpen(saveAsDefault = false)
        }

        findViewById<Button>(R.id.btn_custom).setOnClickListener {
            showCustomDomainDialog()
        }

        // Same fetch as the quick button, but a fetched address is also stored as the custom
        // domain, so later launches open it straight away.
        findViewById<Button>(R.id.btn_update).setOnClickListener {
            fetchConfigAndOpen(saveAsDefault = true)
        }

        // دکمه تنظیمات پروکسی (مثل تلگرام)
        findViewById<Button>(R.id.btn_proxy).setOnClickListener {
            showProxyDialog()
        }

        // اگر قبلاً پروکسی ذخیره کرده بود، اینجا اعمال میشه
        ProxyHelper.applySavedProxyIfAny(this)

        // وقتی اپ باز میشه، نسخه جدید اپ رو چک کن (اگه timeout بود، ارور نده)
        checkForAppUpdate()

        // The update check is launched before this redirect. When a saved address exists,
        // openWebView finishes the activity, and the check's finishing guard then drops its
        // result.
        val lastCustom = prefs.getString(KEY_CUSTOM_DOMAIN, null)
        if (lastCustom != null) {
            openWebView(lastCustom)
        }
    }

    /**
     * دیالوگ تنظیم پروکسی، جایی که فقط IP/دامنه + پورت را دریافت می‌کنیم
     */
    private fun showProxyDialog() {
        // The current proxy settings seed the form and the status line, so reopening the dialog
        // shows the last saved values.
        val saved = ProxyHelper.getSavedProxy(this)

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
        }

        val typeGroup = RadioGroup(this).apply {
            orientation = RadioGroup.HORIZONTAL
        }

        val rbHttp = RadioButton(this).apply {
            id = View.generateViewId()
            text = "HTTP"
            // Any saved type other than exactly "socks5", including an empty one, preselects HTTP;
            // rbSocks5 uses the opposite test, so exactly one button starts checked.
            isChecked = saved.type != "socks5"
        }

        val rbSocks5 = RadioButton(this).apply {
            id = View.generateViewId()
            text = "SOCKS5"
            isChecked = saved.type == "socks5"
        }

        typeGroup.addView(rbHttp)
        typeGroup.addView(rbSocks5)

        val inputHost = EditText(this).apply {
            hint = "آدرس سرور پروکسی (IP یا دامین)"
            setText(saved.host)
        }

        val inputPort = EditText(this).apply {
            hint = "پورت"
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(saved.port)
        }

        container.addView(typeGroup)
        container.addView(inputHost)
        container.addView(inputPort)

        // Shows the saved state from when the dialog opened; it does not change while the user
        // edits the fields.
        val statusText = TextView(this).apply {
            text = if (saved.enabled) {
                "وضعیت فعلی: فعال (${saved.host}:${saved.port})"
            } else {
                "وضعیت فعلی: غیرفعال"
            }
            setPadding(0, 24, 0, 0)
        }
        container.addView(statusText)

        val alert = AlertDialog.Builder(this)
            .setTitle("تنظیم پروکسی (مثل تلگرام)")
            .setView(container)
            .setPositiveButton("فعال‌سازی") { _, _ ->
                val type = if (rbSocks5.isChecked) "socks5" else "http"
                // Host and port are only trimmed here, and the port is passed on as a string.
                // ProxyHelper's result message is shown as a long toast.
                val host = inputHost.text.toString().trim()
                val port = inputPort.text.toString().trim()

                ProxyHelper.saveAndApplyProxy(
                    context = this,
                    type = type,
                    host = host,
                    port = port
                ) { success, message ->
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                }
            }
            .setNeutralButton("غیرفعال کردن پروکسی") { _, _ ->
                ProxyHelper.clearProxy(this) { _, msg ->
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("انصراف", null)
            .create()

        alert.show()
    }

    /**
     * Only emptiness is checked, so any non-blank text, even one without a scheme, is saved and
     * opened. It then becomes the address onCreate opens on every later launch.
     */
    private fun showCustomDomainDialog() {
        val editText = EditText(this)
        editText.inputType = InputType.TYPE_TEXT_VARIATION_URI
        editText.hint = "https://..."

        AlertDialog.Builder(this)
            .setTitle("آدرس اختصاصی خودتون رو وارد کنید")
            .setView(editText)
            .setPositiveButton("ذخیره و ورود") { _, _ ->
                val url = editText.text.toString().trim()
                if (url.isNotEmpty()) {
                    prefs.edit().putString(KEY_CUSTOM_DOMAIN, url).apply()
                    openWebView(url)
                } else {
                    Toast.makeText(this, "آدرس نامعتبره", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("انصراف", null)
            .show()
    }

    /**
     * گرفتن فایل کانفیگ و دامنه چت، همراه با استفاده از دامنه پیش‌فرض در صورت خطای شبکه/سرور
     * @param saveAsDefault اگر true باشه، دامنه جدید به عنوان آدرس ذخیره‌شده در نظر گرفته میشه
     */
    private fun fetchConfigAndOpen(saveAsDefault: Boolean) {
        Toast.makeText(this, "در حال دریافت آدرس...", Toast.LENGTH_SHORT).show()

        // The coroutine resumes on the main thread after the IO fetch, so the toasts and
        // startActivity below run on the UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            val configJson = withContext(Dispatchers.IO) {
                fetchConfigJson()
            }

            // A missing key, a failed request or an unparseable body all end up null here. For
            // example, a server that does not answer within the 8-second timeout yields null and
            // leads to the fallback branch.
            val newDomain = configJson?.optString("chat_domain", null)

            if (newDomain != null) {
                if (saveAsDefault) {
                    // Both keys get the same value; KEY_CUSTOM_DOMAIN is the one onCreate reads to
                    // open directly on the next launch.
                    prefs.edit().putString(KEY_REMOTE_DOMAIN, newDomain).apply()
                    prefs.edit().putString(KEY_CUSTOM_DOMAIN, newDomain).apply()
                    Toast.makeText(this@MainMenuActivity, "آدرس بروزرسانی شد", Toast.LENGTH_SHORT).show()
                }
                openWebView(newDomain)
            } else {
                Toast.makeText(
                    this@MainMenuActivity,
                    "دریافت آدرس جدید ناموفق بود، از آخرین آدرس شناخته‌شده استفاده می‌شه",
                    Toast.LENGTH_LONG
                ).show()
                // The fallback address is opened but not written to preferences, so a later launch
                // without a saved address shows the menu again.
                openWebView(decodeFallback())
            }
        }
    }

    /**
     * دریافت و پارس فایل کانفیگ JSON
     */
    private fun fetchConfigJson(): JSONObject? {
        // Any exception is turned into null, so callers only need to handle null. This covers a
        // bad URL, a connect or read timeout of 8000 ms each, an HTTP error status that makes
        // inputStream throw, and invalid JSON.
        return try {
            val url = URL(configUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.requestMethod = "GET"

            // The whole response body is read into memory, and use closes the reader even when
            // reading fails.
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            JSONObject(text)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * دیکد کردن آدرس پیش‌فرض داخلی از Base64
     */
    private fun decodeFallback(): String {
        // Decodes with Base64.DEFAULT and turns the bytes into a String using the platform default
        // charset.
        val decodedBytes = Base64.decode(fallbackEncodedDomain, Base64.DEFAULT)
        return String(decodedBytes)
    }

    /**
     * The address goes to MainActivity in the "target_url" extra. finish() removes this menu, so
     * Back from the chat does not return here.
     */
    private fun openWebView(domain: String) {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("target_url", domain)
        startActivity(intent)
        finish()
    }

    /**
     * چک کردن نسخه‌ی داخلی اپ با versionCode داخل فایل کانفیگ
     */
    private fun checkForAppUpdate() {
        CoroutineScope(Dispatchers.Main).launch {
            val configJson = withContext(Dispatchers.IO) {
                fetchConfigJson()
            }

            // A saved or picked address may have finished this activity while the fetch ran; a
            // dialog on a finished or destroyed activity fails with a bad window token.
            if (configJson == null || isFinishing || isDestroyed) {
                return@launch
            }

            // Missing or non-numeric fields fall back to -1 and an empty string, which the next
            // check treats as no update offered.
            val latestVersionCode = configJson.optInt("app_version_code", -1)
            val apkUrl = configJson.optString("apk_url", "")

            if (latestVersionCode <= 0 || apkUrl.isEmpty()) {
                return@launch
            }

            val currentVersionCode = getCurrentVersionCode()
            // For example, a config code of 5 against an installed 4 shows the dialog. So does any
            // positive code when getCurrentVersionCode returned -1.
            if (latestVersionCode > currentVersionCode) {
                showUpdateDialog(apkUrl)
            }
        }
    }

    /**
     * Returns -1 when the package lookup fails, which makes any positive config version count as
     * newer.
     */
    private fun getCurrentVersionCode(): Int {
        return try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // toInt() keeps only the lower 32 bits of longVersionCode, giving the same kind of
                // value as the plain versionCode read on older releases.
                pInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode
            }
        } catch (e: PackageManager.NameNotFoundException) {
            -1
        }
    }

    /**
     * Opens apkUrl with ACTION_VIEW, so whichever handler the system picks performs the download.
     * Dismissing the dialog leaves the menu as it was.
     */
    private fun showUpdateDialog(apkUrl: String) {
        AlertDialog.Builder(this)
            .setTitle("بروزرسانی جدید")
            .setMessage("نسخه‌ی جدیدتری از اپ منتشر شده. برای دریافت آخرین قابلیت‌ها و رفع باگ‌ها، لطفاً بروزرسانی کنید.")
            .setCancelable(true)
            .setPositiveButton("دانلود بروزرسانی") { _, _ ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl))
                startActivity(intent)
            }
            .setNegativeButton("بعداً", null)
            .show()
    }
}
