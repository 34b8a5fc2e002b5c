/*
 * Smoke test that opens the launcher activity of the app's own package, prints its class name and
 * visible texts, and lets two seconds of main-looper time pass. It then follows whatever activity
 * that screen started, for at most two screens.
 */
package com.ralvelor.voicecompanionapp

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The app's start (README): launches the manifest's launcher activity and follows it to the next screen. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        repeat(2) {
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            println("Screen: ${activity.javaClass.simpleName}\n" + texts(activity.window.decorView).joinToString("\n") { "  $it" })
            // The two seconds let delayed posts run, such as a timer that moves to the next
            // screen, before the started intent is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            // When no activity was started, the test ends early without failing.
            intent = shadowOf(activity).nextStartedActivity ?: return
        }
    }

    /**
     * Depth first in child order, a hidden group drops its whole subtree and buttons and edit
     * fields count as TextViews.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
