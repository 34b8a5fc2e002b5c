/*
 * Runs the device list against real traffic on loopback addresses. wifiOnLoopback lets the app see
 * Wi-Fi, and reply sends JSON from a chosen loopback address to act as a device. received and
 * sentTo show what the app sent out. setUp waits for the activity's receiver and its hello
 * broadcast. The tests then cover onboarding (the confirmation request and reply), account linking
 * through the activity's RequestContext, progress statuses, timeouts, power save and the Wi-Fi
 * update path. tearDown destroys every activity and waits until the port is free, so the next
 * test's receiver can bind it. IS_NETWORK_SCREEN_ON is shared state, set in setUp and cleared in
 * tearDown.
 */
package com.ralvelor.voicecompanionapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.PowerManager
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.amazon.identity.auth.device.AuthError
import com.amazon.identity.auth.device.api.authorization.AuthCancellation
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest
import com.amazon.identity.auth.device.api.workflow.RequestContext
import com.ralvelor.voicecompanionapp.TestDevice.await
import com.ralvelor.voicecompanionapp.TestDevice.dialogText
import com.ralvelor.voicecompanionapp.TestDevice.idle
import com.ralvelor.voicecompanionapp.TestDevice.press
import com.ralvelor.voicecompanionapp.TestDevice.received
import com.ralvelor.voicecompanionapp.TestDevice.reply
import com.ralvelor.voicecompanionapp.TestDevice.sentTo
import com.ralvelor.voicecompanionapp.activities.DeviceListingActivity
import com.ralvelor.voicecompanionapp.activities.WifiListingActivity
import com.ralvelor.voicecompanionapp.utility.AppConstant
import org.json.JSONObject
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
import org.robolectric.android.controller.ActivityController

/** Jobs 4 to 7: LAN discovery, onboarding, account linking and a device's Wi-Fi update. */
@RunWith(RobolectricTestRunner::class)
class DeviceListTest {
    private val app = TestDevice.app
    private val controllers = mutableListOf<ActivityController<*>>()
    /**
     * Reassigned when a test recreates the activity, so later helpers read the new instance.
     */
    private lateinit var list: DeviceListingActivity

    @Before
    fun setUp() {
        AppConstant.IS_NETWORK_SCREEN_ON = true // keeps the internet watch (job 11) from opening its screen here
        TestDevice.wifiOnLoopback()
        // The "broadcast" action is what Discover puts in the intent that opens this list.
        list = open(DeviceListingActivity::class.java, Intent(app, DeviceListingActivity::class.java).putExtra("action", "broadcast"))
        // the activity's own internet check may record a Wi-Fi loss while it resumes, and so restart discovery
        await("the receiver") { TestDevice.receiverRunning() >= 1 }
        // The short idle lets the posted hello go out once the receiver is up.
        idle(100)
        await("the hello broadcast") { hellos() >= 1 }
    }

    @After
    fun tearDown() {
        controllers.forEach { it.pause().stop().destroy() }
        // The next test binds the same port, so tearDown waits until the destroyed receivers
        // release it.
        TestDevice.awaitPortFree()
        AppConstant.IS_NETWORK_SCREEN_ON = false
    }

    private fun <T : android.app.Activity> open(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).also { controllers.add(it) }.setup().get()

    /**
     * Counts only the hello broadcasts, so a test can wait for a new one after a retry.
     */
    private fun hellos() = received().count { it.contains("\"Mode\":\"Broadcast\"") }
    private fun rows() = TestDevice.rows(list.findViewById<RecyclerView>(R.id.rvDeviceList)!!)
    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()
    /**
     * Completed rows are disabled; tapping a disabled row would test nothing, so tap fails first.
     */
    private fun tap(row: Int) = rows()[row].also { assertTrue("row $row takes taps", it.isEnabled) }.performClick()

    /** Two devices, at 127.0.0.2 and 127.0.0.3, answer the hello broadcast. */
    private fun twoDevices() {
        // The two replies spell their keys in different cases, and both rows appear, so the list
        // reads either spelling.
        reply("127.0.0.2", """{"productid":"P1","dsn":"DSN-A","codechallenge":"C1"}""")
        reply("127.0.0.3", """{"ProductID":"P2","DSN":"DSN-B","CodeChallenge":"C2"}""")
        await("two rows") { list.adapter!!.itemCount == 2 }
    }

    private fun confirmFirst() {
        // A ConfirmationReply for product P1 changes only that device's row, which is row 0 by
        // reply order.
        reply("127.0.0.2", """{"productid":"P1","state":"ConfirmationReply"}""")
        await("the Confirm row") { text(rows()[0], R.id.rvItemStatus) == AppConstant.DEVICE_STATUS_CONFIRM }
    }

    private fun progress(row: Int) = text(rows()[row], R.id.rvProgressStatus)

    @Test
    fun discoveryBroadcastsHelloAndListsEveryDeviceThatReplies() {
        // Malformed JSON comes first; the two rows still appear, so a bad reply does not stop the
        // receiver.
        reply("127.0.0.4", "not json") // the receiver goes on to the next reply
        twoDevices()
        val hello = JSONObject(received().first { it.contains("Broadcast") })
        assertEquals("Hello", hello.getString("State"))
        assertTrue(sentTo("127.0.0.1"))
        // DSN-A replies again; after the short sleep there are still two rows, so a repeated
        // device is not added twice.
        reply("127.0.0.2", """{"productid":"P1","dsn":"DSN-A","codechallenge":"C1"}""")
        Thread.sleep(200)
        assertEquals(listOf("DSN-A", "DSN-B"), rows().map { text(it, R.id.rvItem1) })
        // A row that has not been onboarded keeps its status hidden.
        assertEquals(View.INVISIBLE, rows()[0].findViewById<View>(R.id.rvItemStatus).visibility)
    }

    @Test
    fun withNoReplyTheScanTimeoutShowsTheEmptyListDialog() {
        // No device replies, so the scan timeout shows the empty-list dialog.
        idle(AppConstant.DEVICE_SCAN_TIMEOUT)
        assertEquals(app.getString(R.string.empty_list), dialogText())
        val before = hellos()
        val receivers = TestDevice.receiverRunning()
        // The old receiver must release the port before Try again can bind a new one.
        TestDevice.awaitPortFree()
        press(DialogAction.POSITIVE) // Try again
        await("a new receiver") { TestDevice.receiverRunning() > receivers }
        idle(100)
        await("a new hello") { hellos() > before }
        // A second silent scan period shows the dialog again; Cancel then finishes the screen.
        idle(AppConstant.DEVICE_SCAN_TIMEOUT)
        press(DialogAction.NEGATIVE) // Cancel
        assertTrue(list.isFinishing)
    }

    @Test
    fun onboardSendsTheConfirmationRequestAndItsReplyTurnsTheRowToConfirm() {
        twoDevices()
        // Row 0 is not yet confirmed, so the tap offers a choice of actions instead of starting
        // linking.
        tap(0)
        assertEquals(app.getString(R.string.device_action_msg), dialogText())
        press(DialogAction.NEGATIVE) // Onboard
        // The confirmation request is sent after a delay; the 600 ms idle lets it out.
        idle(600)
        await("the confirmation request") { received().any { it == """{"State":"ConfirmationRequest"}""" } }
        assertTrue(sentTo("127.0.0.2"))
        confirmFirst()
        // Only the device that replied, row 0, changes; row 1 keeps its status hidden.
        assertEquals(View.INVISIBLE, rows()[1].findViewById<View>(R.id.rvItemStatus).visibility)
        // Idling through the full response timeout shows no failure dialog.
        idle(AppConstant.DEVICE_RESPONSE_TIMEOUT)
        assertFalse("the reply cancelled the confirm timeout", TestDevice.dialog().isShowing)
    }

    @Test
    fun withoutConfirmationTheFailedDialogShowsAndTryAgainResends() {
        twoDevices()
        tap(1)
        press(DialogAction.NEGATIVE)
        idle(600)
        idle(AppConstant.DEVICE_RESPONSE_TIMEOUT)
        assertEquals(app.getString(R.string.confirm_request_fail_msg), dialogText())
        press(DialogAction.POSITIVE)
        idle(600)
        // A count of exactly two shows that Try again sent one more request, not several.
        await("a second request") { received().count { it.contains("ConfirmationRequest") } == 2 }
        assertTrue(sentTo("127.0.0.3"))
    }

    @Test
    fun linkingAuthorizesSendsTheCodeAndTheDeviceStatusMovesTheRowToComplete() {
        twoDevices()
        confirmFirst()
        tap(0)
        // The private field is read through requestContext() to inspect the authorization request
        // built from row 0's productid, dsn and codechallenge.
        val request = requestContext().lastRequest
        assertEquals("alexa:all", request.scopes.single().name)
        assertEquals("P1", request.scopes.single().data.getString("productID"))
        assertEquals("DSN-A", request.scopes.single().data.getJSONObject("productInstanceAttributes").getString("deviceSerialNumber"))
        assertEquals(AuthorizeRequest.GrantType.AUTHORIZATION_CODE, request.grantType)
        // The device's code challenge is passed through with the S256 method.
        assertEquals("C1" to "S256", request.codeChallenge to request.codeChallengeMethod)

        idle(200) // the sign-in answers
        // 50% shows the auth code has been sent to the device.
        assertEquals("50%", progress(0))
        await("the auth code") { received().any { it.contains("AuthCode") } }
        val auth = JSONObject(received().first { it.contains("AuthCode") })
        assertEquals("amzn://" + app.packageName, auth.getString("RedirectURI"))
        assertEquals("client." + app.packageName, auth.getString("ClientID"))
        assertTrue(sentTo("127.0.0.2"))

        // Tapping another row while linking runs only shows the linking-in-progress message.
        tap(1)
        assertEquals(app.getString(R.string.linking_process), dialogText())

        // Each status from the device sets a fixed progress: mqtt subscribed gives 60%,
        // registering request 80% and registering response 90%.
        for ((status, shown) in listOf("mqtt subscribed" to "60%", "registering request" to "80%", "registering response" to "90%")) {
            reply("127.0.0.2", """{"status":"$status"}""")
            await(status) { progress(0) == shown }
        }
        reply("127.0.0.2", """{"status":"connection complete"}""")
        // On connection complete the row is disabled and its progress bar is gone.
        await("Complete") { text(rows()[0], R.id.rvItemStatus) == AppConstant.DEVICE_STATUS_COMPLETE }
        assertFalse(rows()[0].isEnabled)
        assertEquals(View.GONE, rows()[0].findViewById<View>(R.id.llProgress).visibility)
    }

    private fun requestContext() = DeviceListingActivity::class.java.getDeclaredField("requestContext")
        .apply { isAccessible = true }.get(list) as RequestContext

    @Test
    fun anAuthorizationErrorOrCancelMarksTheRowFailed() {
        twoDevices()
        confirmFirst()
        tap(0)
        idle(200)
        // An authorization error marks the row as failed; the row stays enabled, so a second tap
        // retries.
        requestContext().listener.onError(AuthError("denied"))
        assertEquals(AppConstant.DEVICE_STATUS_ERROR, text(rows()[0], R.id.rvItemStatus))
        tap(0)
        idle(200)
        // A cancelled sign-in ends in the same error status as an error does.
        requestContext().listener.onCancel(AuthCancellation("closed"))
        assertEquals(AppConstant.DEVICE_STATUS_ERROR, text(rows()[0], R.id.rvItemStatus))
        assertTrue(rows()[0].isEnabled)
    }

    @Test
    fun aSignInResultReachingTheRecreatedScreenStillSendsTheCode() {
        twoDevices()
        confirmFirst()
        tap(0)
        idle(200)
        list = controllers[0].recreate().visible().get() as DeviceListingActivity // e.g. turned while signing in
        // The success reaches the listener of the recreated activity's context, which is where the
        // result lands.
        requestContext().listener.onSuccess(AuthorizeResult("code", "amzn://app", "client.app"))
        assertEquals("50%", progress(0)) // the code went to the device
    }

    @Test
    fun aLinkingRowThatTurnsAlreadyConnectedHidesItsProgress() {
        twoDevices()
        confirmFirst()
        tap(0)
        idle(200)
        // The device can report already connected while linking, which ends the row as Complete.
        reply("127.0.0.2", """{"productid":"P1","state":"already connected"}""")
        await("Complete") { text(rows()[0], R.id.rvItemStatus) == AppConstant.DEVICE_STATUS_COMPLETE }
        assertEquals(View.GONE, rows()[0].findViewById<View>(R.id.llProgress).visibility)
    }

    @Test
    fun silencePastTheResponseTimeoutShowsTheLinkingTimeoutDialog() {
        twoDevices()
        confirmFirst()
        tap(0)
        idle(200)
        // After sign-in, no status arrives within the response timeout, so linking times out.
        idle(AppConstant.DEVICE_RESPONSE_TIMEOUT)
        assertEquals(app.getString(R.string.linking_timeout), dialogText())
    }

    @Test
    fun inPowerSaveModeWithoutTheExemptionATapShowsTheBatterySaverDialog() {
        twoDevices()
        // Power save is on and the exemption is not granted, so the tap asks for the exemption
        // first.
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIsPowerSaveMode(true)
        // Clears the starts from setup, so the assertion below sees only the settings request.
        shadowOf(list).clearNextStartedActivities()
        tap(0)
        assertEquals(app.getString(R.string.battery_saver_msg), dialogText())
        press(DialogAction.POSITIVE)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(list).nextStartedActivity.action)
    }

    @Test
    fun updateOpensTheWifiListForTheDeviceAndSendsTheChosenCredentials() {
        twoDevices()
        tap(1)
        press(DialogAction.POSITIVE) // Update
        val intent = shadowOf(list).nextStartedActivity
        assertEquals(WifiListingActivity::class.java.name, intent.component!!.className)
        assertEquals("update_mode" to "127.0.0.3", intent.getStringExtra("action") to intent.getStringExtra("ipAddress"))
        assertTrue(list.isFinishing)
        // The finished list is destroyed now so its receiver frees the port before the Wi-Fi list
        // talks to the device.
        controllers.removeAt(0).pause().stop().destroy()
        TestDevice.awaitPortFree()

        // This class's setUp grants neither location nor GPS, so the Wi-Fi list gets them here.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val wifiList = open(WifiListingActivity::class.java, intent)
        TestDevice.scanResults("Cafe" to "[ESS]", "Office" to "[WPA2-PSK-CCMP][ESS]")
        val networks = TestDevice.rows(wifiList.findViewById(R.id.rvWifiList)!!)
        val open = TestDevice.listen("127.0.0.3") { networks[0].performClick() }
        assertEquals("""{"SSID":"Cafe","Password":""}""", open)
        // The send-credentials timeout ends with the update message shown.
        idle(AppConstant.DEVICE_SEND_CRED_TIMEOUT)
        assertEquals(app.getString(R.string.cred_update_msg), dialogText())

        networks[1].performClick()
        val passwordDialog = TestDevice.dialog().customView!!
        passwordDialog.findViewById<TextView>(R.id.dialogWiFiPasswordEt).text = "secret123"
        val secured = TestDevice.listen("127.0.0.3") { passwordDialog.findViewById<View>(R.id.dialogSendBtn).performClick() }
        assertEquals("""{"SSID":"Office","Password":"secret123"}""", secured)

        // The hotspot entry sends an SSID and password typed by hand, not a scanned network.
        shadowOf(wifiList).clickMenuItem(R.id.action_hotspot)
        val hotspot = TestDevice.dialog().customView!!
        hotspot.findViewById<TextView>(R.id.dialogWiFiNameEt).text = "Phone"
        hotspot.findViewById<TextView>(R.id.dialogWiFiPasswordEt).text = "hotspot123"
        val typed = TestDevice.listen("127.0.0.3") { hotspot.findViewById<View>(R.id.dialogSendBtn).performClick() }
        assertEquals("""{"SSID":"Phone","Password":"hotspot123"}""", typed)
    }
}
