/*
 * A smoke test that starts whichever activity the manifest marks as launcher, then prints the
 * visible text of its window and of any dialog still showing. It has no assertions, so it only
 * fails if launching or lookup throws.
 */
package com.example.chatapp

import android.app.Activity
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/**
 * The start (README): Robolectric plays the device. It launches the manifest's launcher activity,
 * lets the main looper run while the start-up work ends, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // This is non-null only if the manifest declares a MAIN/LAUNCHER activity; otherwise the
        // !! throws.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()

        // This gives background IO five seconds while the main looper keeps running, so replies
        // posted in that time are on screen before printing.
        idleFor(5000)

        println("== ${activity.javaClass.simpleName}")
        printTexts(activity.window.decorView)
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            println("== dialog")
            printTexts(dialog.window!!.decorView)
        }
    }

    /**
     * Buttons and EditTexts count as TextViews here. Text is printed in depth-first view order.
     */
    private fun printTexts(root: View) =
        root.findAll(TextView::class.java).filter { it.isShown && it.text.isNotEmpty() }.forEach { println(it.text) }
}
