/*
 * Shows the home screen, from which the user starts device discovery, Wi-Fi provisioning or BLE
 * provisioning. The Wi-Fi path sends a message to the device at the stored IP address and loads
 * devices. The result arrives through the allDevices observer, which opens WifiListingActivity in
 * "ap_mode" only when the first device matches that IP and its metadata is "metadata". The BLE
 * path checks support and state through BLEViewModel. turnOnBLERequest leads to
 * gotoBleListingScreen, which shows a dialog and opens BleListingActivity 2000 ms later. Back and
 * destroy stop the socket, remove the Wi-Fi request handler and dismiss the dialog.
 */
package com.ralvelor.voicecompanionapp.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast

import com.ralvelor.voicecompanionapp.R
import com.ralvelor.voicecompanionapp.model.Device
import com.ralvelor.voicecompanionapp.utility.DisplayNotifications
import com.ralvelor.voicecompanionapp.viewModel.BLEViewModel
import com.ralvelor.voicecompanionapp.viewModel.DeviceViewModel

class DiscoverActivity : AppCompatActivity() {
    private var mBLEViewModel: BLEViewModel? = null
    private var mDeviceViewModel: DeviceViewModel? = null
    /**
     * Elapsed-realtime timestamp of the last accepted discover click. It starts at 0, so the first
     * click passes once the device has been up for at least a second.
     */
    private var lastClick: Long = 0
    private var mDisplayNotifications: DisplayNotifications = DisplayNotifications()
    /**
     * Bound to the main looper, so the delayed BLE navigation runs on the UI thread. onDestroy
     * clears it so nothing fires after destruction.
     */
    private val handler = Handler(Looper.getMainLooper())

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discover)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The permission request is shown before the view models are created and any button is
        // wired.
        mDisplayNotifications.displayPermissionsRequest(this)
        // Getting the view model
        mDeviceViewModel = ViewModelProviders.of(this).get(DeviceViewModel::class.java)
        mBLEViewModel = ViewModelProviders.of(this).get(BLEViewModel::class.java)
        // When the device list changes, open the Wi-Fi listing for the connected device
        mDeviceViewModel?.allDevices?.observe(this, object : Observer<List<Device>> {
            override fun onChanged(it: List<Device>?) {
                // A null list value throws here. An empty list skips every check and only logs a
                // size of 0.
                val size = it!!.size
                if (size >= 1){
                    val deviceAddress = it[0].mDeviceAddress
                    // The device must report the same address that getIpAddOfWiFi returns for the
                    // "ipAddress" key. Any mismatch, or metadata other than "metadata", shows the
                    // invalid-data toast instead.
                    if(deviceAddress ==  mDeviceViewModel?.getIpAddOfWiFi(this@DiscoverActivity, "ipAddress")){
                        val metadata = it[0].mMetadata
                        if (metadata == "metadata") {
                            mDeviceViewModel?.stopSocket()
                            // This assigns the activity's own intent property before the new
                            // screen starts.
                            intent = Intent(this@DiscoverActivity, WifiListingActivity::class.java)
                            intent.putExtra("action", "ap_mode")
                            intent.putExtra("ipAddress", mDeviceViewModel?.getIpAddOfWiFi(this@DiscoverActivity, "ipAddress"))
                            startActivity(intent)
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        }
                        else{
                            Toast.makeText(this@DiscoverActivity, getString(R.string.invalid_data), Toast.LENGTH_LONG).show()
                        }
                    }else{
                        Toast.makeText(this@DiscoverActivity, getString(R.string.invalid_data), Toast.LENGTH_LONG).show()
                    }
                }
                Log.e("TAG", "Size $size")
            }
        })
        onClickListener()
    }

    fun getDevice(){
        // The !! throws if the view model is null, so this must only run after onCreate. The
        // message is sent before loadDevices, and the result comes back through the allDevices
        // observer.
        if(mDeviceViewModel?.checkWiFiConnection(this)!!){
            mDeviceViewModel?.sendMsgToWiFiConnectedDevice(this, mDeviceViewModel?.getIpAddOfWiFi(this, "ipAddress")!!)
            mDeviceViewModel?.loadDevices(this)
        }
        else{
            Log.e("TAG", "wifi off")
            // With Wi-Fi off, nothing is sent and the reason is shown in a dialog.
            val reason = getString(R.string.wifi_off_msg)
            mDisplayNotifications.displayLinkingProcessDialog(this, reason)
        }
    }

    private fun onClickListener() {
        val btnWiFiDiscover = findViewById<Button>(R.id.btnDiscover)
        btnWiFiDiscover.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - lastClick >= 1000) {
                    intent = Intent(this@DiscoverActivity, DeviceListingActivity::class.java)
                    intent.putExtra("action", "broadcast")
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    lastClick = SystemClock.elapsedRealtime()
                }
            }
        })
        val btnWiFiProvision = findViewById<Button>(R.id.btnWiFiProvision)
        btnWiFiProvision.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                getDevice()
            }

        })
        val btnBleProvision = findViewById<Button>(R.id.btnBleProvision)
        btnBleProvision.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Check if BLE is supported on the device.
                if (!mBLEViewModel?.checkForBLE(this@DiscoverActivity)!!) {
                    Toast.makeText(this@DiscoverActivity, getString(R.string.bluetooth_not_support_msg), Toast.LENGTH_SHORT).show()
                }else mBLEViewModel?.checkBLEState(this@DiscoverActivity)
            }
        })
    }
    /**
     * Turns BLE on, then starts the delayed move to the BLE listing screen.
     */
    fun turnOnBLERequest(){
        mBLEViewModel?.turnOnBLE()
        gotoBleListingScreen()
    }
    fun gotoBleListingScreen() {
        // The dialog opened here stays up for 2000 ms. It is dismissed just before
        // BleListingActivity starts.
        mDisplayNotifications.fetchData(this)
        handler.postDelayed({
            mDisplayNotifications.dismissDialog()
            intent = Intent(this@DiscoverActivity, BleListingActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }, 2000)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main2, menu)
        // Returning true makes the inflated menu visible.
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        val id = item.itemId
        //noinspection SimplifiableIfStatement
        return if (id == R.id.action_info) {
            // InfoActivity is started without the "lunch" extra, so it shows up navigation and
            // returns here on Next.
            startActivity(Intent(this@DiscoverActivity, InfoActivity::class.java))
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            true
        } else super.onOptionsItemSelected(item)
    }
    override fun onBackPressed() {
        // super.onBackPressed already finishes the activity, and the socket and dialog cleanup
        // runs after it.
        super.onBackPressed()
        mDeviceViewModel?.removeHandlerWiFiRequest()
        mDeviceViewModel?.stopSocket()
        mDisplayNotifications.dismissDialog()
        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the pending BLE navigation if the activity is destroyed within the 2000 ms delay.
        handler.removeCallbacksAndMessages(null)
        mDeviceViewModel?.removeHandlerWiFiRequest()
        mDeviceViewModel?.stopSocket()
        mDisplayNotifications.dismissDialog()
    }
}
