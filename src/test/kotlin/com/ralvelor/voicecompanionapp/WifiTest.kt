package com.ralvelor.voicecompanionapp

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.PowerManager
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.ralvelor.voicecompanionapp.TestDevice.app
import com.ralvelor.voicecompanionapp.TestDevice.await
import com.ralvelor.voicecompanionapp.TestDevice.dialog
import com.ralvelor.voicecompanionapp.TestDevice.dialogText
import com.ralvelor.voicecompanionapp.TestDevice.idle
import com.ralvelor.voicecompanionapp.TestDevice.listen
import com.ralvelor.voicecompanionapp.TestDevice.press
import com.ralvelor.voicecompanionapp.TestDevice.received
import com.ralvelor.voicecompanionapp.TestDevice.reply
import com.ralvelor.voicecompanionapp.activities.DeviceListingActivity
import com.ralvelor.voicecompanionapp.activities.DiscoverActivity
import com.ralvelor.voicecompanionapp.activities.WifiListingActivity
import com.ralvelor.voicecompanionapp.utility.AppConstant
import com.ralvelor.voicecompanionapp.utility.PreferencesHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException

/** Jobs 8 and 9: soft-AP provisioning from Discover, and the Wi-Fi list that sends credentials. */
@RunWith(RobolectricTestRunner::class)
class WifiTest {
    /**
     * Every controller built by open, so tearDown destroys each activity a test opened, not just
     * the last one.
     */
    private val controllers = mutableListOf<ActivityController<*>>()
    /**
     * Both location permissions: apList grants them together, and the permission test passes them
     * back as denied.
     */
    private val location = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    @Before
    fun setUp() {
        TestDevice.wifiOnLoopback()
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /**
     * Activities are destroyed first, then the port is awaited, because a socket still holding
     * 8888 would make the next test's bind fail.
     */
    @After
    fun tearDown() {
        controllers.forEach { it.pause().stop().destroy() }
        TestDevice.awaitPortFree()
    }

    /**
     * The controller is recorded before setup(), which creates, starts and resumes the activity.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).also { controllers.add(it) }.setup().get()

    /** Presses Wi-Fi provision (Wi-Fi connected) and waits until the app's receiver has the AP hello. */
    private fun provision(discover: DiscoverActivity) {
        // Hellos already logged are counted first, so a second or third press waits for a new
        // hello rather than an old one.
        val hellos = received().count { it == """{"State":"Hello","Mode":"AP Mode"}""" }
        discover.findViewById<View>(R.id.btnWiFiProvision)!!.performClick()
        // The log line must count exactly one, so a press that starts a second receiver makes this
        // wait time out.
        await("the receiver") { TestDevice.receiverRunning() == 1 }
        idle(100)
        await("the AP hello") { received().count { it == """{"State":"Hello","Mode":"AP Mode"}""" } > hellos }
    }

    private fun apList(): WifiListingActivity {
        shadowOf(app).grantPermissions(*location)
        // The permissions are granted first so the list opens without a prompt, and ipAddress is
        // where the list sends credentials.
        return open(WifiListingActivity::class.java, Intent(app, WifiListingActivity::class.java)
            .putExtra("action", "ap_mode").putExtra("ipAddress", "127.0.0.1"))
    }

    private fun rows(activity: Activity) = TestDevice.rows(activity.findViewById<RecyclerView>(R.id.rvWifiList)!!)
    private fun field(id: Int) = dialog().customView!!.findViewById<EditText>(id)!!

    @Test
    fun apProvisioningSendsHelloToTheGatewayAndItsReplyOpensTheWifiList() {
        val discover = open(DiscoverActivity::class.java)
        provision(discover)
        assertTrue(TestDevice.sentTo("127.0.0.1"))
        reply("127.0.0.1", """{"dsn":"DSN-A","metadata":"metadata"}""")
        // peek leaves the intent in place so the wait can poll it; the next line then takes it.
        await("the Wi-Fi list") { shadowOf(discover).peekNextStartedActivity() != null }
        val intent = shadowOf(discover).nextStartedActivity
        assertEquals(WifiListingActivity::class.java.name, intent.component!!.className)
        assertEquals("ap_mode" to "127.0.0.1", intent.getStringExtra("action") to intent.getStringExtra("ipAddress"))
    }

    @Test
    fun apProvisioningRejectsOtherRepliesAndReportsSilenceAndWifiOff() {
        val discover = open(DiscoverActivity::class.java)
        provision(discover)
        // Right sender, wrong metadata: the reply is rejected with the invalid_data toast.
        reply("127.0.0.1", """{"dsn":"DSN-A","metadata":"other"}""")
        await("the toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.invalid_data) }
        ShadowToast.reset()
        provision(discover) // the user tries again: one receiver serves the new request
        reply("127.0.0.2", """{"dsn":"DSN-B","metadata":"metadata"}""")
        await("the toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.invalid_data) }
        assertNull(shadowOf(discover).nextStartedActivity)

        provision(discover)
        // This advances main-looper time only, so the response timeout passes without a real wait.
        idle(AppConstant.DEVICE_RESPONSE_TIMEOUT)
        assertEquals(app.getString(R.string.wifi_device_msg), dialogText())
        TestDevice.awaitPortFree() // the receiver has let the port go

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only the TYPE_WIFI entry turns disconnected and the active network stays connected, yet
        // the press shows wifi_off_msg at once, with no idling.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        discover.findViewById<View>(R.id.btnWiFiProvision)!!.performClick()
        assertEquals(app.getString(R.string.wifi_off_msg), dialogText())
    }

    @Test
    fun theListShowsEachSsidOnceAndAnOpenNetworkIsSentThenJoined() {
        val list = apList()
        // The scan has two Home entries with different security and one empty SSID. The rows keep
        // scan order, show Home once and leave out the empty name.
        TestDevice.scanResults("Home" to "[WPA2-PSK-CCMP][ESS]", "Cafe" to "[ESS]", "Home" to "[WPA-PSK-TKIP][ESS]", "" to "[ESS]")
        val rows = rows(list)
        assertEquals(listOf("Home", "Cafe"), rows.map { it.findViewById<TextView>(R.id.rvWifiItem1)!!.text.toString() })

        // Cafe's capabilities name no key scheme, so one click sends an empty password straight
        // away. listen binds 8888 itself, which needs the port free of any app receiver.
        assertEquals("""{"SSID":"Cafe","Password":""}""", listen("127.0.0.1") { rows[1].performClick() })
        // Once the send timeout passes, the app asks the user to join Cafe through Wi-Fi settings.
        idle(AppConstant.DEVICE_SEND_CRED_TIMEOUT)
        assertEquals(app.getString(R.string.wifi_setting_msg, "Cafe"), dialogText())
        press(DialogAction.POSITIVE)
        val settings = shadowOf(list).nextStartedActivityForResult
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.intent.action)

        shadowOf(list).receiveResult(settings.intent, Activity.RESULT_OK, null) // still on "Home"
        assertEquals(app.getString(R.string.wifi_setting_msg, "Cafe"), dialogText())
        // The connection now reports Cafe, so the second round trip through settings ends on
        // DeviceListingActivity and the list finishes.
        TestDevice.wifiOnLoopback("Cafe")
        press(DialogAction.POSITIVE)
        shadowOf(list).receiveResult(shadowOf(list).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        val next = shadowOf(list).nextStartedActivity
        assertEquals(DeviceListingActivity::class.java.name, next.component!!.className)
        assertTrue(list.isFinishing)
    }

    @Test
    fun aSecuredNetworkAsksForItsPasswordAndRejectsAShortOne() {
        val list = apList()
        TestDevice.scanResults("Home" to "[WPA2-PSK-CCMP][ESS]")
        rows(list)[0].performClick()
        // For a scanned network the name is filled in and locked; only the hotspot menu leaves it
        // editable.
        assertFalse(field(R.id.dialogWiFiNameEt).isEnabled)
        assertEquals("Home", field(R.id.dialogWiFiNameEt).text.toString())
        field(R.id.dialogWiFiPasswordEt).setText("short")
        // The socket is bound before the click so that a wrongly sent packet would be caught. If
        // none arrives within 300 ms, a SocketTimeoutException is raised.
        DatagramSocket(InetSocketAddress("127.0.0.1", AppConstant.UDP_PORT)).use {
            it.soTimeout = 300
            dialog().customView!!.findViewById<View>(R.id.dialogSendBtn)!!.performClick()
            idle(200)
            assertEquals(app.getString(R.string.password_error), field(R.id.dialogWiFiPasswordEt).error)
            try {
                it.receive(DatagramPacket(ByteArray(256), 256))
                // AssertionError is not a SocketTimeoutException, so it escapes the catch and
                // fails the test.
                throw AssertionError("a short password was sent")
            } catch (expected: SocketTimeoutException) {
            }
        }
        // Five characters are refused and ten accepted, so the app's minimum lies in between.
        field(R.id.dialogWiFiPasswordEt).setText("longenough")
        val sent = listen("127.0.0.1") { dialog().customView!!.findViewById<View>(R.id.dialogSendBtn)!!.performClick() }
        assertEquals("""{"SSID":"Home","Password":"longenough"}""", sent)
    }

    @Test
    fun refreshRescansAndTheHotspotMenuSendsATypedName() {
        val list = apList()
        TestDevice.scanResults("Home" to "[ESS]")
        // A second scan broadcast adds rows instead of replacing them, giving Home and Office.
        TestDevice.scanResults("Office" to "[ESS]")
        assertEquals(2, rows(list).size)
        // Refresh rebuilds the list from the current scan results, which hold only Office.
        shadowOf(list).clickMenuItem(R.id.action_refresh)
        assertEquals(listOf("Office"), rows(list).map { it.findViewById<TextView>(R.id.rvWifiItem1)!!.text.toString() })

        shadowOf(list).clickMenuItem(R.id.action_hotspot)
        assertTrue(field(R.id.dialogWiFiNameEt).isEnabled)
        field(R.id.dialogWiFiNameEt).setText("Phone")
        field(R.id.dialogWiFiPasswordEt).setText("hotspot123")
        val sent = listen("127.0.0.1") { dialog().customView!!.findViewById<View>(R.id.dialogSendBtn)!!.performClick() }
        assertEquals("""{"SSID":"Phone","Password":"hotspot123"}""", sent)
    }

    @Test
    fun locationPermissionAndGpsPromptsAsTheCodeGivesThem() {
        // Without the ipAddress extra or a granted permission, the screen asks for location with
        // request code 1.
        val list = open(WifiListingActivity::class.java, Intent(app, WifiListingActivity::class.java).putExtra("action", "ap_mode"))
        assertEquals(1, shadowOf(list).lastRequestedPermission.requestCode)
        val denied = intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        list.onRequestPermissionsResult(1, location, denied)
        assertEquals(app.getString(R.string.permission_location_access), dialogText())

        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false)
        list.onRequestPermissionsResult(1, location, denied) // "don't ask again"
        // A denial with no rationale to show is saved as the string check under the
        // never-ask-again key.
        assertEquals("check", PreferencesHelper(app).loadSavedStringPreferences(AppConstant.SHARED_KEY_NEVER_ASK_AGAIN_LOCATION_PERMISSION))
        assertEquals(app.getString(R.string.permissions_not_granted), dialogText())
        press(DialogAction.POSITIVE)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(list).nextStartedActivity.action)
        // A new list, still without the permission, shows permissions_not_granted straight away
        // instead of asking again.
        open(WifiListingActivity::class.java)
        assertEquals(app.getString(R.string.permissions_not_granted), dialogText())

        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // With the permission granted but GPS off, the GPS prompt's positive button opens location
        // settings for a result.
        val noGps = apList()
        assertEquals(app.getString(R.string.permission_gps_access), dialogText())
        press(DialogAction.POSITIVE)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(noGps).nextStartedActivityForResult.intent.action)
    }
}
