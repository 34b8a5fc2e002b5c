/*
 * Lists nearby Wi-Fi networks from WiFiViewModel's scan results and sends the chosen network's
 * SSID and password to a device. In "ap_mode" and "update_mode" the credentials go through
 * DeviceViewModel using the IP address from the launching intent. Any other mode stores them in a
 * JSON object and goes the Bluetooth LE route: BLEViewModel connects, then GATT events arriving on
 * BleEventBus save the connection, find the device's service and write the JSON to its Wi-Fi
 * characteristic. Location permission and the GPS provider must both be on before the activity
 * registers on the bus and starts a scan.
 */
package com.ralvelor.voicecompanionapp.activities

import android.Manifest
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.ScanResult
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.ralvelor.voicecompanionapp.R
import com.ralvelor.voicecompanionapp.adapters.WifiListAdapter
import com.ralvelor.voicecompanionapp.utility.AppConstant
import com.ralvelor.voicecompanionapp.utility.DisplayNotifications
import com.ralvelor.voicecompanionapp.utility.PreferencesHelper
import com.ralvelor.voicecompanionapp.viewModel.BLEViewModel
import com.ralvelor.voicecompanionapp.viewModel.DeviceViewModel
import com.ralvelor.voicecompanionapp.viewModel.WiFiViewModel
import com.squareup.otto.Subscribe
import com.thedamfr.android.BleEventAdapter.BleEventBus
import com.thedamfr.android.BleEventAdapter.events.CharacteristicWriteEvent
import com.thedamfr.android.BleEventAdapter.events.GattConnectionStateChangedEvent
import com.thedamfr.android.BleEventAdapter.events.ServiceDiscoveredEvent

import java.util.UUID

import kotlinx.android.synthetic.main.activity_wifi_listing.*

import org.json.JSONObject

class WifiListingActivity : AppCompatActivity() {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult handles only results
     * carrying this code.
     */
    private val REQUEST_LOCATION: Int = 1
    var adapter: WifiListAdapter? = null
    private var mWiFiViewModel: WiFiViewModel? = null
    private var mDeviceViewModel: DeviceViewModel? = null
    private var mBLEViewModel: BLEViewModel? = null
    var prefeernce: PreferencesHelper? = null
    private var mDisplayNotifications = DisplayNotifications()
    /**
     * Coarse location comes first, so grantResults[0] in onRequestPermissionsResult is the
     * coarse-location result.
     */
    private val PERMISSIONS_LOCATION = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION)
    var ipAddress: String ?= null
    /**
     * Mode read from the intent's "action" extra; "ap_mode" and "update_mode" select the IP route,
     * and every other value, "ble_mode" included, selects the Bluetooth route.
     */
    var type: String ?= null
    /**
     * SSID of the last tapped network, reused after returning from Wi-Fi settings and in the
     * success dialog after a Bluetooth write.
     */
    var ssid: String = ""
    private var bluetoothDevice: BluetoothDevice ?= null

    /**
     * Gates scanning in statusCheck: true after onCreate or a return from GPS settings, and
     * cleared by onStop unless the app-settings screen was opened.
     */
    var isCreate: Boolean = false
    /**
     * Credentials payload filled by SendCredtoDevice and written as bytes to the Wi-Fi
     * characteristic once services are discovered; put replaces keys, so a second tap overwrites
     * the earlier values.
     */
    var json = JSONObject()

    /**
     * Connection saved by the connected-state event; if it is still null when the delayed write
     * runs, the write is skipped.
     */
    private var bluetoothGatt: BluetoothGatt?=null
    /**
     * Set just before the credentials write so that only the write event following it triggers
     * writeSuccessful.
     */
    private var isGUIDWritten = false
    /**
     * Set by goToSettings so the onStop that follows keeps isCreate true, and the return to this
     * screen runs the scan again.
     */
    var isGoToSeetings = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi_listing)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        prefeernce = PreferencesHelper(this@WifiListingActivity)

        // ipAddress is only used in "ap_mode" and "update_mode"; the Bluetooth route passes an
        // empty string.
        ipAddress = intent.getStringExtra("ipAddress")
        type = intent.getStringExtra("action")
        if(type.equals("ble_mode"))
        {
            // The target device is read only in "ble_mode"; in other modes it stays null and
            // connect requests are skipped.
            bluetoothDevice = intent.extras.getParcelable("device")
            Log.e("TAG device", "" + bluetoothDevice?.name)
        }
        isCreate = true
        adapter = WifiListAdapter(this)
        rvWifiList.adapter = adapter
        rvWifiList.layoutManager = LinearLayoutManager(this)
        mWiFiViewModel = ViewModelProviders.of(this).get(WiFiViewModel::class.java)
        mDeviceViewModel = ViewModelProviders.of(this).get(DeviceViewModel::class.java)
        mBLEViewModel = ViewModelProviders.of(this).get(BLEViewModel::class.java)
        // The adapter is refilled with each new scan list the LiveData emits, while this activity
        // is at least started.
        mWiFiViewModel?.getAllwifis()?.observe(this, object : Observer<List<ScanResult>> {
            override fun onChanged(t: List<ScanResult>?) {
                adapter?.setDevices(t)
            }
        })
        onClickListener()
    }

    override fun onStart() {
        super.onStart()
        // Both location permissions must be granted before statusCheck runs; otherwise the saved
        // never-ask-again flag chooses between asking again and pointing the user to settings.
        if (ActivityCompat.checkSelfPermission(this@WifiListingActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this@WifiListingActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            statusCheck()
        } else {
            // An empty stored value means the user has not yet blocked the request;
            // onRequestPermissionsResult stores "check" once the system stops showing the prompt.
            if (prefeernce?.loadSavedStringPreferences(AppConstant.SHARED_KEY_NEVER_ASK_AGAIN_LOCATION_PERMISSION).equals("")) {
                setupLocationPermission()
            } else {
                mDisplayNotifications?.displayErrorDialog(this@WifiListingActivity, getString(R.string.permissions_not_granted), getString(R.string.settings), getString(R.string.cancel))
            }
        }
    }

    fun gotoDeviceListingScreen()
    {
        // Replaces this activity's intent with one for the device list in "broadcast" mode, then
        // finishes this screen.
        intent = Intent(this, DeviceListingActivity::class.java)
        intent.putExtra("action", "broadcast")
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }

    private fun onClickListener() {
        adapter?.setOnItemClickListener(object : WifiListAdapter.MyClickListener {
            override fun onItemClick(position: Int, v: View, mDeviceList: List<ScanResult>?) {
                // A network counts as secured when its capabilities string contains "WPA"; "WPA2"
                // also contains "WPA", so the first test is covered by the second.
                ssid=mDeviceList?.get(position)!!.SSID
                if(type.equals("ap_mode") || type.equals("update_mode"))
                {
                    if (mDeviceList?.get(position)!!.capabilities.contains("WPA2") || mDeviceList?.get(position)!!.capabilities.contains("WPA"))
                        // Secured networks get a password dialog; open networks are sent at once
                        // with an empty password.
                        mDisplayNotifications?.displayWiFiPasswordDialog(this@WifiListingActivity, ssid,ipAddress!!,"wifi",type)
                    else
                        SendCredtoDevice(this@WifiListingActivity, ipAddress!!,ssid,"",type)
                }
                else {
                    if (mDeviceList?.get(position)!!.capabilities.contains("WPA2") || mDeviceList?.get(position)!!.capabilities.contains("WPA"))
                        mDisplayNotifications?.displayWiFiPasswordDialog(this@WifiListingActivity, ssid,"","wifi",type)
                    else
                        SendCredtoDevice(this@WifiListingActivity,"" ,ssid,"",type)
                }
            }
        })
    }

    /**
     * IP modes hand everything to DeviceViewModel. Bluetooth mode only stores the credentials
     * here; they are sent later, when onServiceDiscoveredEvent writes json after the connection is
     * up.
     */
    fun SendCredtoDevice(context: Context, ipAddress: String, ssid: String, password: String, type: String?) {
        if(type.equals("ap_mode") || type.equals("update_mode")) {
            mDeviceViewModel?.sendWiFiCredentials(context, ipAddress, ssid, password, type!!)
        } else {
            json.put("SSID", ssid)
            json.put("Password", password)
            val isSupported = mBLEViewModel?.checkForBLE(this)!!

            if (!isSupported)
                Toast.makeText(this, getString(R.string.bluetooth_not_support_msg), Toast.LENGTH_SHORT).show()
            else
                mBLEViewModel?.checkBLEState(this)
        }
    }

    fun connectDeviceWithBt()
    {
        if(bluetoothDevice!=null)
            mBLEViewModel?.connectToDevice(this,bluetoothDevice!!)
    }

    /**
     * Shows a progress dialog, then connects one second after asking BLEViewModel to turn the
     * adapter on, giving it time to come up.
     */
    fun turnOnBLERequest() {
        mBLEViewModel?.turnOnBLE()
        mDisplayNotifications.fetchData(this@WifiListingActivity)
        android.os.Handler(Looper.getMainLooper()).postDelayed(
            {
                mDisplayNotifications.dismissDialog()
                if(bluetoothDevice!=null)
                    mBLEViewModel?.connectToDevice(this,bluetoothDevice!!)
            }, 1000)
    }

    private fun setupLocationPermission() {
        if (ActivityCompat.checkSelfPermission(this@WifiListingActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this@WifiListingActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            statusCheck()
        } else {
            requestLocationPermissions()
        }
    }

    fun requestLocationPermissions() {
        ActivityCompat.requestPermissions(this@WifiListingActivity, PERMISSIONS_LOCATION, REQUEST_LOCATION)
    }

    /**
     * Only the first result, coarse location, is checked. A grant clears the never-ask-again flag
     * and continues to statusCheck. A denial where the system will show no rationale for either
     * permission is stored as "check", and the user is offered the settings screen.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_LOCATION) {
            if (grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    prefeernce?.savePreferences(AppConstant.SHARED_KEY_NEVER_ASK_AGAIN_LOCATION_PERMISSION, "")
                    statusCheck()
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this@WifiListingActivity, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(this@WifiListingActivity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        prefeernce?.savePreferences(AppConstant.SHARED_KEY_NEVER_ASK_AGAIN_LOCATION_PERMISSION, "check")
                        mDisplayNotifications?.displayErrorDialog(this@WifiListingActivity, getString(R.string.permissions_not_granted), getString(R.string.settings), getString(R.string.cancel))
                    } else {
                        mDisplayNotifications?.displayErrorDialog(this@WifiListingActivity, getString(R.string.permission_location_access), getString(R.string.ok), getString(R.string.cancel))
                    }
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    fun goToSettings() {
        isGoToSeetings = true
        // Opens this app's own details page in system settings, where permissions can be granted
        // by hand.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName))
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * With GPS off, the user gets a dialog instead of a scan. With GPS on, the activity subscribes
     * to BLE events and scans only when isCreate allows it, so coming back from the background
     * does not start a new scan.
     */
    private fun statusCheck() {
        val manager = getSystemService(android.content.Context.LOCATION_SERVICE) as LocationManager
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mDisplayNotifications?.displayErrorDialog(this@WifiListingActivity, getString(R.string.permission_gps_access), getString(R.string.ok), getString(R.string.cancel))
        } else {
            try {
                BleEventBus.getInstance().register(this)
            }
            catch (ex: IllegalArgumentException){}
            if (isCreate)
                mWiFiViewModel?.startScan(this@WifiListingActivity)
        }
    }

    fun turnOnGpsRequest() {
        // Request codes 111 and 100 are matched in onActivityResult.
        startActivityForResult(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 111)
    }

    fun turnOnWifiRequest() {
        startActivityForResult(Intent(Settings.ACTION_WIFI_SETTINGS), 100)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Returning from GPS settings re-arms isCreate; the onStart that follows then scans.
            111 -> isGPSEnabled()
            // After Wi-Fi settings, the view model checks whether the phone is on the last
            // selected SSID.
            100 -> mWiFiViewModel?.checkWiFiConnection(this@WifiListingActivity, ssid)
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun isGPSEnabled() {
        isCreate = true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_wifi_listing, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_refresh -> {
                // Refresh stops any running scan before starting a new one.
                mWiFiViewModel?.stopScan()
                mWiFiViewModel?.startScan(this@WifiListingActivity)
            }
            R.id.action_hotspot -> {
                mWiFiViewModel?.stopScan()
                if(type.equals("ap_mode") || type.equals("update_mode"))
                    // The hotspot option opens the same password dialog with an empty SSID and the
                    // "hotspot" kind.
                    mDisplayNotifications?.displayWiFiPasswordDialog(this@WifiListingActivity, "",ipAddress!!,"hotspot",type)
                else
                    mDisplayNotifications?.displayWiFiPasswordDialog(this@WifiListingActivity, "","","hotspot",type)
            }
            android.R.id.home -> onBackPressed()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onStop() {
        super.onStop()
        // Example: goToSettings sets the flag, this onStop keeps isCreate true and clears the
        // flag, so the next onStart scans; any other stop clears isCreate.
        if (!isGoToSeetings) isCreate = false
        else isGoToSeetings = false
        mBLEViewModel?.removeHandlerBleConnect()
        mDisplayNotifications?.dismissDialog()
        try {
            // Unregistering throws IllegalArgumentException when statusCheck never registered, for
            // example while permission or GPS was missing; that case is ignored.
            BleEventBus.getInstance().unregister(this)
        }
        catch (ex: IllegalArgumentException){
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mWiFiViewModel?.stopScan()
        mDeviceViewModel?.stopSocket()
        mDisplayNotifications?.dismissDialog()
        mBLEViewModel?.removeHandlerBleConnect()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        mWiFiViewModel?.stopScan()
        mDeviceViewModel?.stopSocket()
        mDisplayNotifications?.dismissDialog()
        mBLEViewModel?.removeHandlerBleConnect()
        finish()
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right)
    }

    @Subscribe
    fun onGattConnectionStateChangedEvent(event: GattConnectionStateChangedEvent) {
        // Events for other devices are only logged. For the target device a connection is saved; a
        // disconnect with status 133 or GATT_FAILURE starts a new connect; other disconnects are
        // just logged.
        if (event.getmGatt().device.address == bluetoothDevice?.address) {
            if (event.getmNewState() == BluetoothGatt.STATE_CONNECTED) {
                Log.e("TAG", "" + event.toString() + "---- Address : " + event.getmGatt().device.address)
                bluetoothGatt=event.getmGatt()
            }

            else if (event.getmStatus() == 133 && event.getmNewState() == BluetoothGatt.STATE_DISCONNECTED) {
                Log.e("TAG", "disConnected 133")
                mBLEViewModel?.connectToDevice(this,bluetoothDevice!!)

            }
            else if (event.getmStatus() == BluetoothGatt.GATT_FAILURE && event.getmNewState() == BluetoothGatt.STATE_DISCONNECTED) {
                Log.e("TAG", "disConnected GATT_FAILURE")
                mBLEViewModel?.connectToDevice(this,bluetoothDevice!!)
            }
            else if (event.getmNewState() == BluetoothGatt.STATE_DISCONNECTED) {
                Log.e("TAG", "disConnected")
            }
            else {
                Log.e("TAG", "Connected else")
            }
        }
        else
        {
            Log.e("TAG","Else")
        }
    }

    @Subscribe
    fun onServiceDiscoveredEvent(event: ServiceDiscoveredEvent) {
        // Looks for the service whose UUID matches DEVICE_SERVICE_UUID, ignoring case, on the
        // target device only, and then takes its Wi-Fi characteristic.
        for (service: BluetoothGattService? in event.getmGatt().services) {

            service?.let {
                it.uuid?.let {
                    if (AppConstant.DEVICE_SERVICE_UUID.equals(it.toString(), true)) {
                        if (event.getmGatt().device.address.equals(bluetoothDevice?.address, true)) {

                            var wifiChar: BluetoothGattCharacteristic = service.getCharacteristic(UUID.fromString(AppConstant.DEVICE_WIFI_UUID))

                            // The write runs two seconds later on the main thread, using the
                            // connection saved by the connected event and the JSON built in
                            // SendCredtoDevice.
                            android.os.Handler(Looper.getMainLooper()).postDelayed({
                                isGUIDWritten = true
                                Log.e("TAG", json.toString())
                                wifiChar.value = json.toString().toByteArray()
                                bluetoothGatt?.writeCharacteristic(wifiChar)
                            }, 2000)
                        }
                    }
                }
            }
        }
    }

    @Subscribe
    fun onCharacteristicWrite(event: CharacteristicWriteEvent) {
        Log.e("TAG", "onCharacteristicWrite: ${String(event.getmCharacteristic().value)}")
        Log.e("TAG",""+isGUIDWritten)
        // Without the flag, this write event is only logged.
        if(isGUIDWritten)
            writeSuccessful()
    }

    private fun writeSuccessful()
    {
        // Runs on the UI thread because it dismisses and shows dialogs; clearing the flag keeps
        // later write events from repeating this.
        runOnUiThread {
            Log.e("TAG", "runOnUiThread")
            mDisplayNotifications.dismissDialog()
            mBLEViewModel?.removeHandlerBleConnect()
            isGUIDWritten = false
            mBLEViewModel?.DisplayWifiDialog(this,ssid)
        }
    }
}
