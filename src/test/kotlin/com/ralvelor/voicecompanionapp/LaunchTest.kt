/*
 * Covers launch routing: the splash delay, the info screen in its first-launch and menu forms, and
 * the Discover hub. idle moves the main looper's clock, so delayed posts run only when a test
 * advances time. The one persistent state is the info-seen flag, kept in preferences: the
 * first-launch info screen sets it, and the splash reads it to choose between Info and Discover.
 */
package com.ralvelor.voicecompanionapp

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import com.ralvelor.voicecompanionapp.activities.DeviceListingActivity
import com.ralvelor.voicecompanionapp.activities.DiscoverActivity
import com.ralvelor.voicecompanionapp.activities.InfoActivity
import com.ralvelor.voicecompanionapp.activities.SplashActivity
import com.ralvelor.voicecompanionapp.utility.AppConstant
import com.ralvelor.voicecompanionapp.utility.PreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Jobs 1 to 3: launch, the info screen and the Discover hub. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferencesHelper(app)

    /**
     * idleFor moves the looper's clock forward and runs every post due by then.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * The "lunch" extra marks the first-launch form of the info screen; without it the screen
     * behaves as if opened from the menu.
     */
    private fun info(lunch: Boolean) = Robolectric.buildActivity(InfoActivity::class.java,
        Intent(app, InfoActivity::class.java).apply { if (lunch) putExtra("lunch", "lunch") }).setup().get()

    @Test
    fun splashOpensInfoOnFirstLaunchAndDiscoverOnceInfoWasSeen() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals("Version 1.4.3", splash.findViewById<TextView>(R.id.tvAppVersion).text)
        // Nothing has started after 1 s but something has after 2 s, so the splash delay lies
        // between the two.
        idle(1000)
        assertNull(shadowOf(splash).peekNextStartedActivity())
        idle(1000)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(InfoActivity::class.java.name, next.component!!.className)
        assertEquals("lunch", next.getStringExtra("lunch"))
        assertTrue(splash.isFinishing)

        // Once info has been seen, the same splash routes to Discover.
        prefs.savePreferences(AppConstant.SHARED_KEY_LAUNCH_INFO_SCRREN, true)
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(2000)
        assertEquals(DiscoverActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun splashLeftBeforeTheDelayOpensNothing() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Stopping the splash before its delay leaves nothing started, even after 3 s.
        controller.pause().stop()
        idle(3000)
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }

    @Test
    fun infoOnFirstLaunchRecordsItAndNextOpensDiscover() {
        val info = info(lunch = true)
        // Opening the first-launch form records the flag on its own, before Next is pressed.
        assertTrue(prefs.loadSavedBooleanPreferences(AppConstant.SHARED_KEY_LAUNCH_INFO_SCRREN))
        assertEquals("Next", info.findViewById<Button>(R.id.btnNext).text)
        info.findViewById<Button>(R.id.btnNext).performClick()
        assertEquals(DiscoverActivity::class.java.name, shadowOf(info).nextStartedActivity.component!!.className)
        assertTrue(info.isFinishing)
    }

    @Test
    fun infoFromTheMenuShowsDoneAndDoneUpAndBackReturn() {
        val done = info(lunch = false)
        // The menu form does not record the flag, and its button shows BUTTON_TEXT.
        assertFalse(prefs.loadSavedBooleanPreferences(AppConstant.SHARED_KEY_LAUNCH_INFO_SCRREN))
        assertEquals(AppConstant.BUTTON_TEXT, done.findViewById<Button>(R.id.btnNext).text)
        done.findViewById<Button>(R.id.btnNext).performClick()
        assertTrue(done.isFinishing)
        // Done only finishes, returning to the screen that opened it.
        assertNull(shadowOf(done).nextStartedActivity)

        val up = info(lunch = false)
        shadowOf(up).clickMenuItem(android.R.id.home)
        assertTrue(up.isFinishing)

        val back = info(lunch = false)
        back.onBackPressed()
        assertTrue(back.isFinishing)
    }

    @Test
    fun discoverAsksForTheExemptionAndOpensInfoAndTheDeviceList() {
        val discover = Robolectric.buildActivity(DiscoverActivity::class.java).setup().get()
        val request = shadowOf(discover).nextStartedActivity
        // On first setup, Discover asks for the battery-optimization exemption for this package.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:" + app.packageName, request.dataString)

        shadowOf(discover).clickMenuItem(R.id.action_info)
        val info = shadowOf(discover).nextStartedActivity
        assertEquals(InfoActivity::class.java.name, info.component!!.className)
        // The menu opens Info without the extra, so the menu form is shown.
        assertNull(info.getStringExtra("lunch"))

        // After a 1 s idle the first click goes through; the second comes at the same clock time,
        // within 1 s of it, and starts nothing.
        idle(1000)
        discover.findViewById<Button>(R.id.btnDiscover).performClick()
        discover.findViewById<Button>(R.id.btnDiscover).performClick()
        val list = shadowOf(discover).nextStartedActivity
        assertEquals(DeviceListingActivity::class.java.name, list.component!!.className)
        assertEquals("broadcast", list.getStringExtra("action"))
        assertNull("a second click within 1 s opens nothing", shadowOf(discover).nextStartedActivity)
    }

    @Test
    fun discoverDoesNotAskWhenTheAppIsExempt() {
        val power = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        // With the package already exempt, Discover starts nothing on setup.
        shadowOf(power).setIgnoringBatteryOptimizations(app.packageName, true)
        val discover = Robolectric.buildActivity(DiscoverActivity::class.java).setup().get()
        assertNull(shadowOf(discover).nextStartedActivity)
    }
}
