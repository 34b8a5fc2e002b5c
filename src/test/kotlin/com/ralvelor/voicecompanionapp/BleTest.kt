/*
 * Drives BLE provisioning under Robolectric, from the Discover button through the device list to
 * the credential write. setUp grants location, enables GPS, declares the BLE feature and turns the
 * adapter on; single tests then undo one of these to reach a refusal branch. The tests build scan
 * results by hand and feed them to the ScanCallback taken from the shadow scanner. They click
 * through to the Wi-Fi list, then answer the GATT connection through shadow devices. The helpers
 * from TestDevice advance the main looper and read the latest dialog, so every assertion first
 * idles long enough for the app's posted work to run.
 */
package com.ralvelor.voicecompanionapp

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.ParcelUuid
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.ralvelor.voicecompanionapp.TestDevice.app
import com.ralvelor.voicecompanionapp.TestDevice.dialog
import com.ralvelor.voicecompanionapp.TestDevice.dialogText
import com.ralvelor.voicecompanionapp.TestDevice.idle
import com.ralvelor.voicecompanionapp.TestDevice.press
import com.ralvelor.voicecompanionapp.activities.BleListingActivity
import com.ralvelor.voicecompanionapp.activities.DiscoverActivity
import com.ralvelor.voicecompanionapp.activities.WifiListingActivity
import com.ralvelor.voicecompanionapp.utility.AppConstant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/** Job 10: BLE provisioning, over Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner::class)
class BleTest {
    /**
     * Every activity built by open is kept here, so tearDown can wind it down, including
     * activities opened only to read their intents.
     */
    private val controllers = mutableListOf<ActivityController<*>>()
    /**
     * A getter, not a stored value, so each use reads the adapter from the application's
     * BluetoothManager, the same adapter the shadow calls change.
     */
    private val adapter get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * Adverts carrying this UUID are the ones the list shows; the GATT service added in the first
     * test uses it too.
     */
    private val service = UUID.fromString(AppConstant.DEVICE_SERVICE_UUID)

    @Before
    fun setUp() {
        // Permissions, GPS, the BLE feature and an enabled adapter together let the button and the
        // list go on to scanning.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(true)
    }

    /**
     * Destroying in the order each was opened ends every activity built by open, so no scan or
     * callback carries into the next test.
     */
    @After
    fun tearDown() = controllers.forEach { it.pause().stop().destroy() }

    /**
     * setup() runs the activity through creation and resume before get() returns it; by default
     * the intent carries no extras.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).also { controllers.add(it) }.setup().get()

    /**
     * The shadow name is what the list rows show for this address.
     */
    private fun device(address: String, name: String) = adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    /** An advertisement of [device], carrying the provisioning service or not. */
    private fun advert(device: BluetoothDevice, withService: Boolean): ScanResult {
        // A random UUID gives an advert without the provisioning service, which the first test
        // expects the list to skip.
        val uuid = if (withService) service else UUID.randomUUID()
        // The 18 bytes are one structure: a length byte, a type byte, then 16 UUID bytes, so the
        // length 17 counts the type byte plus the UUID. The low half goes first and both halves
        // are little-endian, so the UUID is written byte-reversed.
        val record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put(17).put(7)
            .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array()
        // An RSSI of -50 and a zero timestamp; no assertion reads them.
        return ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0)
    }

    private fun scan(): ScanCallback {
        // The 2 s idle lets the activity's posted scan start run before the shadow is read.
        idle(2000)
        // last() takes the newest scan, so after a retry or rescan the callback belongs to the
        // scan that is running now.
        val scan = shadowOf(adapter.bluetoothLeScanner).activeScans.last()
        // single() also fails if the scan has more than one filter or none.
        assertEquals(ParcelUuid(service), scan.scanFilters().single().serviceUuid)
        return scan.scanCallback()!!
    }

    /**
     * Reads the first text of each row, in adapter order.
     */
    private fun names(list: Activity) = TestDevice.rows(list.findViewById<RecyclerView>(R.id.rvBleList)!!)
        .map { it.findViewById<TextView>(R.id.rvBleItem1)!!.text.toString() }

    @Test
    fun bleProvisioningListsDevicesAndWritesTheCredentialsOverGatt() {
        val discover = open(DiscoverActivity::class.java)
        // Discover starts an activity of its own while it is set up, so clearing here leaves only
        // the one the button starts.
        shadowOf(discover).clearNextStartedActivities()
        discover.findViewById<View>(R.id.btnBleProvision)!!.performClick()
        // The listing is started after a delay; without the idle, nextStartedActivity would be
        // null.
        idle(2000)
        assertEquals(BleListingActivity::class.java.name, shadowOf(discover).nextStartedActivity.component!!.className)

        // Robolectric does not run the started activity, so the test builds the listing itself.
        val list = open(BleListingActivity::class.java)
        val callback = scan()
        val a = device("00:11:22:33:44:01", "Speaker A")
        val b = device("00:11:22:33:44:02", "Speaker B")
        // Speaker A advertises twice and Other has no service, yet only two rows are expected. A
        // repeated address is listed once, and an advert without the service is not listed.
        listOf(advert(a, true), advert(b, true), advert(a, true), advert(device("00:11:22:33:44:03", "Other"), false))
            .forEach { callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
        assertEquals(listOf("Speaker A", "Speaker B"), names(list))

        // The first row is Speaker A, whose BluetoothDevice goes on in the intent; the test only
        // checks the action extra.
        TestDevice.rows(list.findViewById(R.id.rvBleList)!!)[0].performClick()
        val intent = shadowOf(list).nextStartedActivity
        assertEquals("ble_mode", intent.getStringExtra("action"))
        // Opening with the started intent carries the device and the "ble_mode" action into the
        // Wi-Fi list.
        val wifiList = open(WifiListingActivity::class.java, intent)
        // A WPA2 network, so the tap opens the password dialog instead of sending at once.
        TestDevice.scanResults("Home" to "[WPA2-PSK-CCMP][ESS]")
        TestDevice.rows(wifiList.findViewById(R.id.rvWifiList)!!)[0].performClick()
        dialog().customView!!.findViewById<TextView>(R.id.dialogWiFiPasswordEt)!!.text = "secret123"
        dialog().customView!!.findViewById<View>(R.id.dialogSendBtn)!!.performClick()
        // After the idle, the send has called connectGatt exactly once on device a, which single()
        // checks.
        idle(1000)
        val gatt = shadowOf(a).bluetoothGatts.single()
        val wifi = BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        // The service and its write characteristic must be discoverable before the connection
        // change, because the app looks for them after it connects.
        wifi.addCharacteristic(BluetoothGattCharacteristic(UUID.fromString(AppConstant.DEVICE_WIFI_UUID),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        shadowOf(gatt).addDiscoverableService(wifi)
        shadowOf(a).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED)
        // 2100 ms covers the posted discovery and the write that follows the connect.
        idle(2100)
        // The credentials go out as JSON with the SSID and password typed above.
        assertEquals("""{"SSID":"Home","Password":"secret123"}""", String(shadowOf(gatt).latestWrittenBytes))
        assertEquals(app.getString(R.string.wifi_setting_msg, "Home"), dialogText())
    }

    @Test
    fun theBleButtonChecksSupportAndBluetoothState() {
        val discover = open(DiscoverActivity::class.java)
        shadowOf(discover).clearNextStartedActivities()
        // Without the BLE feature, the button only shows a toast and starts nothing.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false)
        discover.findViewById<View>(R.id.btnBleProvision)!!.performClick()
        assertEquals(app.getString(R.string.bluetooth_not_support_msg), ShadowToast.getTextOfLatestToast())

        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // With the feature back but the adapter off, the button asks to enable Bluetooth first.
        shadowOf(adapter).setEnabled(false)
        discover.findViewById<View>(R.id.btnBleProvision)!!.performClick()
        assertEquals(app.getString(R.string.bt_require_msg), dialogText())
        press(DialogAction.POSITIVE)
        // After the positive answer the adapter is on, and the listing is started after the same
        // delay as in the first test.
        idle(2000)
        assertTrue(adapter.isEnabled)
        assertEquals(BleListingActivity::class.java.name, shadowOf(discover).nextStartedActivity.component!!.className)
    }

    @Test
    fun anEmptyScanShowsTheDialogAndTryAgainOrRescanScansAgain() {
        val list = open(BleListingActivity::class.java)
        scan()
        // No result arrives during the full scan period, so the empty-list dialog shows.
        idle(AppConstant.BLE_SCAN_PERIOD)
        assertEquals(app.getString(R.string.ble_list_empty_msg), dialogText())
        press(DialogAction.POSITIVE) // Try again
        // Try again starts a fresh scan; its callback is taken from scan() and fed one matching
        // advert.
        scan().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert(device("00:11:22:33:44:01", "Speaker A"), true))
        assertEquals(listOf("Speaker A"), names(list))
        // Rescan empties the list before it scans again; the final scan() checks that a filtered
        // scan is active.
        shadowOf(list).clickMenuItem(R.id.action_rescan)
        assertEquals(emptyList<String>(), names(list))
        scan()
    }

    @Test
    fun aDropWithStatus133Or257ReconnectsAndAnotherDropDoesNot() {
        val device = device("00:11:22:33:44:01", "Speaker A")
        // The Wi-Fi list is opened straight in ble_mode with the device extra, skipping the BLE
        // listing.
        val list = open(WifiListingActivity::class.java,
            Intent(app, WifiListingActivity::class.java).putExtra("action", "ble_mode").putExtra("device", device))
        TestDevice.scanResults("Cafe" to "[ESS]")
        // The network has no password, so the tap connects GATT without a dialog.
        TestDevice.rows(list.findViewById(R.id.rvWifiList)!!)[0].performClick() // an open network: connects at once
        idle(1000)
        // Each pair is a drop status and the total connections expected after it. Status 133
        // raises the count from 1 to 2, 257 raises it to 3, and status 8 leaves it at 3, since no
        // reconnect follows.
        for ((status, connections) in listOf(133 to 2, 257 to 3, 8 to 3)) {
            val gatt = shadowOf(device).bluetoothGatts.last()
            // The drop goes to the newest GATT, the one a reconnect would have opened.
            shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, status, BluetoothGatt.STATE_DISCONNECTED)
            // 1100 ms lets a posted reconnect run before the count is read.
            idle(1100)
            assertEquals("after status $status", connections, shadowOf(device).bluetoothGatts.size)
        }
    }

    @Test
    fun theBleListAsksForLocationAndGpsAsTheCodeGivesThem() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val list = open(BleListingActivity::class.java)
        // The listing asks for location with request code 1 as soon as it opens.
        assertEquals(1, shadowOf(list).lastRequestedPermission.requestCode)
        val denied = intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)
        val location = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // When the platform would show a rationale, a denial brings the location explanation
        // dialog.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true)
        list.onRequestPermissionsResult(1, location, denied)
        assertEquals(app.getString(R.string.permission_location_access), dialogText())
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, false)
        // The same denial without a rationale brings the not-granted dialog instead.
        list.onRequestPermissionsResult(1, location, denied)
        assertEquals(app.getString(R.string.permissions_not_granted), dialogText())

        shadowOf(app).grantPermissions(*location)
        // With the permissions granted but GPS off, a fresh listing asks for GPS.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        open(BleListingActivity::class.java)
        assertEquals(app.getString(R.string.permission_gps_access), dialogText())
    }
}
