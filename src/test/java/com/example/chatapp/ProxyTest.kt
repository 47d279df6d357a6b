/*
 * Drives the menu's proxy dialog and checks three effects together: the rules held by the
 * ProxyController singleton, the settings ProxyHelper saves, and the toast. The controller
 * outlives each test, so @Before clears its override, while saved settings live in app storage
 * that Robolectric renews per test. proxyDialog opens a fresh dialog on each call, picks the radio
 * button by its label, and fills host then port by their order in the view tree before pressing
 * the given button.
 */
package com.example.chatapp

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import androidx.webkit.ProxyController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProxyTest {

    @get:Rule
    val config = ConfigServer()

    private val app = RuntimeEnvironment.getApplication()
    private val controller = ProxyController.getInstance()

    private fun startMenu() = Robolectric.buildActivity(MainMenuActivity::class.java).setup().get()

    /**
     * This is null when no override is in force, which is how the disable test tells that it was
     * cleared.
     */
    private fun rules() = controller.proxyOverride?.proxyRules

    @Before
    fun clearOverride() = controller.clearProxyOverride({ it.run() }, {})

    /** Opens the proxy dialog, fills it in and presses [button]. */
    private fun MainMenuActivity.proxyDialog(button: Int, type: String = "HTTP", host: String = "", port: String = "") {
        findViewById<Button>(R.id.btn_proxy).performClick()
        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        val content = dialog.window!!.decorView
        content.findAll(RadioButton::class.java).single { it.text == type }.isChecked = true
        // Destructuring takes the first two EditTexts in depth-first order: host, then port.
        val (hostInput, portInput) = content.findAll(EditText::class.java)
        hostInput.setText(host)
        portInput.setText(port)
        dialog.getButton(button).performClick()
        idleMainLooper()
    }

    @Test
    fun enablingSocks5AppliesSavesAndToastsSuccess() {
        // The padded host checks trimming, and the SOCKS5 label becomes the lower-case scheme in
        // both the rule and the saved type.
        startMenu().proxyDialog(DialogInterface.BUTTON_POSITIVE, "SOCKS5", " proxy.test ", "1080")

        assertEquals(listOf("socks5://proxy.test:1080"), rules())
        assertEquals(ProxyHelper.ProxySettings(true, "socks5", "proxy.test", "1080"), ProxyHelper.getSavedProxy(app))
        assertEquals("پروکسی فعال شد", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun blankHostOrRejectedRuleToastsErrorAndKeepsSavedProxy() {
        val menu = startMenu()
        menu.proxyDialog(DialogInterface.BUTTON_POSITIVE, "HTTP", "proxy.test", "8080")
        // The saved HTTP proxy is the baseline that both bad attempts must leave alone.
        val saved = ProxyHelper.getSavedProxy(app)

        menu.proxyDialog(DialogInterface.BUTTON_POSITIVE, "SOCKS5", "  ", "1080")
        assertEquals("آدرس یا پورت پروکسی نامعتبره", ShadowToast.getTextOfLatestToast())
        assertEquals(saved, ProxyHelper.getSavedProxy(app))

        // Port 70000 is outside 1 to 65535, so setProxyOverride throws and the menu reports the
        // error instead of saving.
        menu.proxyDialog(DialogInterface.BUTTON_POSITIVE, "SOCKS5", "other.test", "70000")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("خطا در تنظیم پروکسی"))
        assertEquals(saved, ProxyHelper.getSavedProxy(app))
        // The rejected rule also leaves the earlier override in force.
        assertEquals(listOf("http://proxy.test:8080"), rules())
    }

    @Test
    fun disablingClearsOverrideAndOnlyTheEnabledFlag() {
        val menu = startMenu()
        menu.proxyDialog(DialogInterface.BUTTON_POSITIVE, "SOCKS5", "proxy.test", "1080")
        // Neutral disables the proxy; the fields keep their defaults.
        menu.proxyDialog(DialogInterface.BUTTON_NEUTRAL)

        assertNull(controller.proxyOverride)
        // Only the enabled flag changes; type, host and port stay saved.
        assertEquals(ProxyHelper.ProxySettings(false, "socks5", "proxy.test", "1080"), ProxyHelper.getSavedProxy(app))
        assertEquals("پروکسی غیرفعال شد", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun savedEnabledProxyIsAppliedAgainWhenMenuStarts() {
        startMenu().proxyDialog(DialogInterface.BUTTON_POSITIVE, "SOCKS5", "proxy.test", "1080")
        // This drops the live override but keeps the saved, enabled settings.
        clearOverride()

        // The new menu must re-apply the saved proxy during setup, with no idling.
        startMenu()
        assertEquals(listOf("socks5://proxy.test:1080"), rules())
    }
}
