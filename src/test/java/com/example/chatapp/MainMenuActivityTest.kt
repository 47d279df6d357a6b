/*
 * Each test starts MainMenuActivity against a local ConfigServer whose status and body it sets
 * first, then reads the outcome from the next started activity, the menu's preferences, the latest
 * toast or the latest dialog. Network work runs on real background threads, so tests wait with
 * idleUntil or idleFor rather than a single looper pass. A positive outcome is awaited until it
 * shows; a negative one is checked after a short grace period.
 */
package com.example.chatapp

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainMenuActivityTest {

    @get:Rule
    val config = ConfigServer()

    private val domain = "https://chat.test/room/"
    /**
     * This is the same preferences file the menu writes under PREFS_NAME. Robolectric gives each
     * test a fresh application, so it starts empty, which several asserts rely on.
     */
    private val prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences(MainMenuActivity.PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * setup() drives create, start and resume, so anything the menu does synchronously in onCreate
     * has already happened when this returns.
     */
    private fun startMenu() = Robolectric.buildActivity(MainMenuActivity::class.java).setup().get()

    private fun MainMenuActivity.click(id: Int) = findViewById<Button>(id).performClick()

    /** Waits for the menu to open the chat screen and returns the address it passed. */
    private fun MainMenuActivity.openedAddress(): String {
        // The address may arrive from a background fetch, hence polling. peek leaves the intent
        // queued so the next line can take it.
        idleUntil { shadowOf(this).peekNextStartedActivity() != null }
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // The menu is expected to finish itself once it hands over an address.
        assertTrue(isFinishing)
        return intent.getStringExtra("target_url")!!
    }

    @Test
    fun launcherIntentOpensMenuWithFourButtons() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launcher is the menu, not MainActivity.
        assertEquals(MainMenuActivity::class.java.name, intent.component!!.className)

        val menu = Robolectric.buildActivity(MainMenuActivity::class.java, intent).setup().get()
        for (id in listOf(R.id.btn_quick, R.id.btn_custom, R.id.btn_update, R.id.btn_proxy)) {
            // isShown also requires every ancestor to be visible.
            assertTrue(menu.findViewById<Button>(id).isShown)
        }
    }

    @Test
    fun quickEntryOpensFetchedAddressAndSavesNothing() {
        config.body = """{"chat_domain": "$domain"}"""
        val menu = startMenu()
        menu.click(R.id.btn_quick)

        assertEquals(domain, menu.openedAddress())
        // Quick entry uses the fetched address for this launch only and writes no preference.
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun quickEntryFallsBackToBuiltInAddressWhenConfigCantBeHad() {
        // There are three failure modes: a server error, a body that is not JSON, and JSON without
        // chat_domain. Each must fall back.
        val cases = listOf(500 to """{"chat_domain": "$domain"}""", 200 to "not json", 200 to """{"apk_url": "$domain"}""")
        for ((status, body) in cases) {
            config.status = status
            config.body = body
            // Status and body are read on every request, so changing them between cases is enough
            // to change the next fetch.
            val menu = startMenu()
            menu.click(R.id.btn_quick)

            val address = menu.openedAddress()
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("دریافت آدرس جدید ناموفق بود"))
            assertTrue(address.isNotEmpty())
            // The fallback must be a non-empty built-in address different from the served one,
            // proving the served value was not used.
            assertNotEquals(domain, address)
        }
    }

    @Test
    fun addressUpdateSavesFetchedAddressAndOpensIt() {
        config.body = """{"chat_domain": "$domain"}"""
        val menu = startMenu()
        menu.click(R.id.btn_update)

        assertEquals(domain, menu.openedAddress())
        // Update writes the address under both keys. KEY_CUSTOM_DOMAIN is the one a later start
        // opens at once.
        assertEquals(domain, prefs.getString(MainMenuActivity.KEY_CUSTOM_DOMAIN, null))
        assertEquals(domain, prefs.getString(MainMenuActivity.KEY_REMOTE_DOMAIN, null))
        assertEquals("آدرس بروزرسانی شد", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun customAddressDialogSavesAndOpensTypedAddressButNotAnEmptyOne() {
        val menu = startMenu()

        // A blank entry first, which must be refused, then a padded address, which must be trimmed
        // before it is saved and opened.
        for (typed in listOf("  ", " $domain ")) {
            menu.click(R.id.btn_custom)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            // single() fails unless the dialog holds exactly one EditText.
            dialog.window!!.decorView.findAll(EditText::class.java).single().setText(typed)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // This runs whatever the positive button posted before its effects are checked.
            idleMainLooper()

            if (typed.isBlank()) {
                assertEquals("آدرس نامعتبره", ShadowToast.getTextOfLatestToast())
                assertNull(shadowOf(menu).peekNextStartedActivity())
                assertTrue(prefs.all.isEmpty())
            }
        }
        // Only the non-blank second entry gets here. openedAddress takes the one activity started.
        assertEquals(domain, menu.openedAddress())
        assertEquals(domain, prefs.getString(MainMenuActivity.KEY_CUSTOM_DOMAIN, null))
    }

    @Test
    fun savedAddressOpensChatScreenAtOnceAndOffersNoUpdateOnTheFinishedMenu() {
        config.body = """{"app_version_code": 2, "apk_url": "https://chat.test/app.apk"}"""
        // commit() writes synchronously, so the menu sees the address during setup().
        prefs.edit().putString(MainMenuActivity.KEY_CUSTOM_DOMAIN, domain).commit()
        val menu = startMenu()

        // This is read without idling, because a saved address is opened during onCreate itself.
        assertEquals(domain, shadowOf(menu).nextStartedActivity.getStringExtra("target_url"))
        assertTrue(menu.isFinishing)
        // Waits until the update check has reached the server, then 300 ms more for its reply to
        // land, before checking that no dialog appeared.
        idleUntil { config.requests.get() > 0 }
        idleFor(300)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun updateCheckOffersNewerVersionAndDownloadOpensApkUrl() {
        val apkUrl = "https://chat.test/app.apk"
        config.body = """{"app_version_code": 2, "apk_url": "$apkUrl"}"""
        val menu = startMenu()
        // Served version 2 brings up the offer; the next test shows version 1 does not.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMainLooper()
        val intent = shadowOf(menu).nextStartedActivity
        // Download hands the APK URL to whatever handles ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(apkUrl, intent.dataString)
    }

    @Test
    fun updateCheckShowsNoDialogForSameVersionOrNoApkUrl() {
        for (body in listOf("""{"app_version_code": 1, "apk_url": "https://chat.test/app.apk"}""", """{"app_version_code": 2}""")) {
            config.body = body
            // The count taken before starting lets each case wait for its own fetch, not an
            // earlier one.
            val served = config.requests.get()
            val menu = startMenu()
            idleUntil { config.requests.get() > served }
            idleFor(300)

            assertNull(ShadowDialog.getLatestDialog())
            // Without a saved address and with no update dialog, the menu stays open.
            assertFalse(menu.isFinishing)
        }
    }
}
