/*
 * Tests the internet watch. NetworkChangeReceiver, run by a connectivity broadcast, starts a
 * check. The check records a Wi-Fi loss in preferences and sets the flags that AppConstant shares
 * across tests. Because of that shared state, setUp and tearDown reset IS_NETWORK_SCREEN_ON, and
 * tearDown stops every registered receiver's timer. The check's results are read by polling the
 * Wi-Fi-lost preference with await, then by a short sleep for the flag set just after it. The
 * error screen opens only while the app is in front and the screen is not already showing.
 */
package com.ralvelor.voicecompanionapp

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import com.ralvelor.voicecompanionapp.TestDevice.app
import com.ralvelor.voicecompanionapp.TestDevice.await
import com.ralvelor.voicecompanionapp.TestDevice.idle
import com.ralvelor.voicecompanionapp.activities.DeviceListingActivity
import com.ralvelor.voicecompanionapp.activities.NetworkErrorActivity
import com.ralvelor.voicecompanionapp.utility.AppConstant
import com.ralvelor.voicecompanionapp.utility.NetworkChangeReceiver
import com.ralvelor.voicecompanionapp.utility.PreferencesHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 11: the internet watch and the network error screen. This machine has no internet. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val prefs = PreferencesHelper(app)
    /**
     * True once a check has found no internet, since no site can be reached here.
     */
    private fun wifiLost() = prefs.loadSavedBooleanPreferences(AppConstant.SHARED_KEY_WIFI_LOST)

    @Before
    fun setUp() {
        AppConstant.IS_NETWORK_SCREEN_ON = false
    }

    @After
    fun tearDown() {
        // Stops the timer of every registered receiver, so its checks cannot run into the next
        // test.
        shadowOf(app).registeredReceivers.map { it.broadcastReceiver }.filterIsInstance<NetworkChangeReceiver>().forEach { it.stopTimer() }
        AppConstant.IS_NETWORK_SCREEN_ON = false
    }

    /** A connectivity change reaches the manifest's receiver; waits for the check it starts at once. */
    private fun connectivityChange() {
        // Clearing the record first means the await below waits for this change's check, not an
        // earlier one.
        prefs.savePreferences(AppConstant.SHARED_KEY_WIFI_LOST, false)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
        await("the connection check") { wifiLost() }
        Thread.sleep(100)
    }

    /**
     * nextStartedActivity removes what it returns, so each call sees only starts since the one
     * before.
     */
    private fun errorScreenOpened() = shadowOf(app).nextStartedActivity?.component?.className == NetworkErrorActivity::class.java.name

    @Test
    fun aConnectivityChangeWithoutWifiRecordsTheLossAndOpensTheErrorScreen() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network at all: the check records the loss and clears IS_INTERNET.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        connectivityChange()
        assertFalse(AppConstant.IS_INTERNET)
        assertTrue(errorScreenOpened())
    }

    @Test
    fun withWifiButNoReachableSiteTheScreenOpensOnlyInFrontAndOnce() {
        TestDevice.wifiOnLoopback()
        connectivityChange()
        assertTrue(errorScreenOpened())

        // With the screen marked as showing, another check opens no second copy.
        AppConstant.IS_NETWORK_SCREEN_ON = true
        connectivityChange()
        assertFalse("not again while it is showing", errorScreenOpened())

        AppConstant.IS_NETWORK_SCREEN_ON = false
        val background = ActivityManager.RunningAppProcessInfo(app.packageName, 1, arrayOf(app.packageName))
        // A cached importance puts the app's only process in the background, so no screen opens.
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(listOf(background))
        connectivityChange()
        assertFalse("not with the app in the background", errorScreenOpened())
    }

    @Test
    fun theErrorScreenIgnoresBackOpensSettingsAndClosesOnceTheInternetIsBack() {
        val controller = Robolectric.buildActivity(NetworkErrorActivity::class.java).setup()
        val screen = controller.get()
        // Setting up the screen marks it as showing.
        assertTrue(AppConstant.IS_NETWORK_SCREEN_ON)
        await("its own check") { wifiLost() }
        Thread.sleep(100) // the check sets the internet flag right after the record
        screen.onBackPressed()
        // Back is ignored, so the user cannot dismiss the screen while offline.
        assertFalse(screen.isFinishing)
        screen.findViewById<android.view.View>(R.id.btn_wifi_connection)!!.performClick()
        val settings = shadowOf(screen).nextStartedActivity
        assertEquals(Settings.ACTION_SETTINGS, settings.action)
        // Settings are started in a new task.
        assertTrue(settings.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        AppConstant.IS_INTERNET = true
        // Within 1 s of the flag turning true, the screen's own checks close it and clear the
        // showing flag.
        idle(1000)
        assertTrue(screen.isFinishing)
        assertFalse(AppConstant.IS_NETWORK_SCREEN_ON)
        controller.pause().stop().destroy()
    }

    @Test
    fun theDeviceListRestartsDiscoveryAfterAWifiLoss() {
        // Marks the error screen as already showing, so the check that runs on resume does not
        // open it here.
        AppConstant.IS_NETWORK_SCREEN_ON = true
        TestDevice.wifiOnLoopback()
        val controller = Robolectric.buildActivity(DeviceListingActivity::class.java).setup()
        await("the receiver") { TestDevice.receiverRunning() >= 1 }
        idle(100)
        await("the hello") { TestDevice.received().isNotEmpty() }
        val receivers = TestDevice.receiverRunning()
        val hellos = TestDevice.received().size
        // A recorded Wi-Fi loss makes the next resume start discovery again, with a new receiver
        // and a new hello.
        prefs.savePreferences(AppConstant.SHARED_KEY_WIFI_LOST, true)
        controller.pause().resume()
        await("a new receiver") { TestDevice.receiverRunning() > receivers }
        idle(100)
        await("a new hello") { TestDevice.received().size > hellos }
        controller.pause().stop().destroy()
        // The next test binds the same port, so this waits until it is free.
        TestDevice.awaitPortFree()
    }
}
