/*
 * Lists the Bluetooth LE devices found by BLEViewModel and opens WifiListingActivity for the
 * device the user taps. Each onStart calls startScanProcess. It prepares a scan callback for the
 * API level and checks both location permissions, asking for them or showing a settings dialog.
 * Once they are granted, statusCheck checks the GPS provider and then Bluetooth support and state.
 * The shared isCreate flag lets statusCheck go on to the Bluetooth checks; onStop clears it unless
 * goToSettings set isGoToSeetings. Dialogs and scanning are stopped on stop, back and destroy.
 */
package com.ralvelor.voicecompanionapp.activities

import android.Manifest
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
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
import com.ralvelor.voicecompanionapp.adapters.BleListAdapter
import com.ralvelor.voicecompanionapp.utility.AppConstant
import com.ralvelor.voicecompanionapp.utility.DisplayNotifications
import com.ralvelor.voicecompanionapp.utility.PreferencesHelper
import com.ralvelor.voicecompanionapp.viewModel.BLEViewModel

import kotlinx.android.synthetic.main.activity_ble_listing.*

class BleListingActivity : AppCompatActivity() {

    // Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
    private val REQUEST_LOCATION = 1
    private var mBLEViewModel: BLEViewModel? = null
    var adapter: BleListAdapter? = null
    // Lets statusCheck go on to the Bluetooth checks when true. It is set in onCreate, by a
    // rescan, by an item click and on return from the location settings screen, and cleared in
    // onStop.
    var isCreate = false
    // Set by goToSettings so that the onStop caused by opening the app settings screen keeps
    // isCreate; that onStop resets it.
    var isGoToSeetings = false
    var prefeernce: PreferencesHelper? = null
    private var mDisplayNotifications: DisplayNotifications? = DisplayNotifications()
    // Main-looper handler that runs the delayed scan in turnOnBLERequest; onDestroy removes its
    // pending callbacks.
    private val handler = Handler(Looper.getMainLooper())


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ble_listing)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        prefeernce = PreferencesHelper(this)

        adapter = BleListAdapter(this)
        rvBleList.adapter = adapter
        rvBleList.layoutManager = LinearLayoutManager(this)

        // onStart follows onCreate, so setting the flag here lets the first startScanProcess reach
        // the Bluetooth checks.
        isCreate = true

        mBLEViewModel = ViewModelProviders.of(this).get(BLEViewModel::class.java)
        // The observer is tied to this activity's lifecycle; each list the view model emits is
        // passed to the adapter.
        mBLEViewModel?.getAllBleDevices()?.observe(this, Observer { device ->
            // Hand the scanned devices to the adapter.
            adapter?.setDevices(device)
        })

        onClickListener()
    }

    private fun onClickListener() {
        adapter?.setOnItemClickListener(object : BleListAdapter.MyClickListener {
            override fun onItemClick(position: Int, v: View, mDeviceList: MutableList<BluetoothDevice>?) {
                // If the adapter supplies a null list, get is skipped and a null device is passed
                // on.
                goToWifiListingScreen(mDeviceList?.get(position))
                isCreate = true
            }
        })
    }

    fun goToWifiListingScreen(bluetoothDevice: BluetoothDevice?) {
        // Assigns the activity's own intent property, replacing the one that started this
        // activity, and sends the tapped device with the "ble_mode" action.
        intent = Intent(this, WifiListingActivity::class.java)
        intent.putExtra("action", "ble_mode")
        intent.putExtra("device", bluetoothDevice)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_ble_listing, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            // Sets the flag again, because an earlier onStop may have cleared it and statusCheck
            // would then only log.
            R.id.action_rescan -> {
                isCreate = true
                startScanProcess()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on first display and on every return to the foreground, so scanning is set up again
        // each time.
        startScanProcess()
    }

    fun startScanProcess() {
        // The scan callback is prepared before the permission check, so it exists whichever branch
        // follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBLEViewModel?.initCallbackLollipop()
        } else {
            mBLEViewModel?.initScanCallbackSupport()
        }

        // Both coarse and fine location must be granted; if either is missing, the else branch
        // runs.
        if ((ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED) &&
            (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED)
        ) {

            statusCheck()

        } else {
            // Only an empty stored value leads to a new request; "check", saved after a permanent
            // denial, leads to a dialog with a settings button instead.
            if (prefeernce?.loadSavedStringPreferences(AppConstant.SHARED_KEY_NEVER_ASK_AGAIN_LOCATION_PERMISSION) == "") {
                setupLocationPermission()
            } else {
                mDisplayNotifications?.displayErrorDialog(
                    this,
                    getString(R.string.permissions_not_granted),
                    getString(R.string.settings),
                    getString(R.string.cancel)
                )
            }
        }

    }

    private fun setupLocationPermission() {
        // Checks the same two permissions again before asking, so a grant that arrives between the
        // calls goes straight to statusCheck.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {

            statusCheck()

        } else {

            requestLocationPermissions()

        }
    }

    // Order matters: grantResults[0] in onRequestPermissionsResult refers to the first entry,
    // coarse location.
    private val PERMISSIONS_LOCATION = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    fun requestLocationPermissions() {
        ActivityCompat.requestPermissions(
            this,
            PERMISSIONS_LOCATION,
            REQUEST_LOCATION
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_LOCATION) {

            // Results are empty when the request is cancelled; nothing further happens in that
            // case.
            if (grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Clears the permanent-denial marker so a later denial can again reach the
                    // system prompt.
                    prefeernce?.savePreferences(AppConstant.SHARED_KEY_NEVER_ASK_AGAIN_LOCATION_PERMISSION, "")

                    statusCheck()

                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    // Check if we are in a state where the user has denied the permission and
                    // selected Don't ask again
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    ) {

                        // The rationale flag is true after a plain denial, so this dialog explains
                        // why location is needed.
                        mDisplayNotifications?.displayErrorDialog(
                            this,
                            getString(R.string.permission_location_access),
                            getString(R.string.ok),
                            getString(R.string.cancel)
                        )

                    } else {

                        // With no rationale on either permission, the denial is treated as
                        // permanent. The marker makes startScanProcess show the settings dialog
                        // next time instead of requesting.
                        prefeernce?.savePreferences(AppConstant.SHARED_KEY_NEVER_ASK_AGAIN_LOCATION_PERMISSION, "check")

                        mDisplayNotifications?.displayErrorDialog(
                            this,
                            getString(R.string.permissions_not_granted),
                            getString(R.string.settings),
                            getString(R.string.cancel)
                        )

                    }

                }
            }

        } else {

            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun statusCheck() {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With GPS off, the user only gets the dialog; the Bluetooth checks wait for a later
        // startScanProcess.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            mDisplayNotifications?.displayErrorDialog(
                this,
                getString(R.string.permission_gps_access),
                getString(R.string.ok),
                getString(R.string.cancel)
            )

        } else {
            // When isCreate is false, for example after onStop cleared it, this path only logs.
            if (isCreate) {
                // Ensures Bluetooth LE is available on the device before checking its state.
                var isSupported = mBLEViewModel?.checkForBLE(this)!!

                if (!isSupported) {
                    Toast.makeText(
                        this,
                        getString(R.string.bluetooth_not_support_msg),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // Checks the adapter state through the view model, which receives this
                    // activity.
                    mBLEViewModel?.checkBLEState(this)
                }
            } else {
                Log.e("TAG", "null")
            }
        }
    }

    // Not called in this class. It turns Bluetooth on, shows the fetchData dialog, and after a
    // fixed 1000 ms delay dismisses the dialog and starts the scan.
    fun turnOnBLERequest() {
        mBLEViewModel?.turnOnBLE()

        mDisplayNotifications?.fetchData(this)

        handler.postDelayed(
            {
                mDisplayNotifications?.dismissDialog()
                mBLEViewModel?.scanBLEDevices(this)
            }, 1000
        )

    }

    fun turnOnGpsRequest() {
        //Ask the user to enable GPS
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        // Request code 111 is matched in onActivityResult when the user returns.
        startActivityForResult(intent, 111)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            111 -> {
                // Returned from the location settings screen
                isGPSEnabled()
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    // Does not query the GPS provider; it only sets isCreate to true.
    private fun isGPSEnabled() {
        isCreate = true
    }

    fun goToSettings() {
        isGoToSeetings = true
        // Opens this app's details screen in system settings so the user can grant location by
        // hand.
        val intent =
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    override fun onBackPressed() {
        // Dismisses any dialog and stops the scan before closing, then slides out in the reverse
        // direction of goToWifiListingScreen.
        super.onBackPressed()
        mDisplayNotifications?.dismissDialog()
        mBLEViewModel?.scanLeDevice(false)
        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops a pending delayed scan so it cannot run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null)
        mDisplayNotifications?.dismissDialog()
        mBLEViewModel?.scanLeDevice(false)

    }

    override fun onStop() {
        super.onStop()
        // A normal stop clears isCreate; a stop caused by goToSettings only consumes
        // isGoToSeetings and keeps isCreate.
        if (!isGoToSeetings) {
            isCreate = false
        } else {
            isGoToSeetings = false
        }
        mDisplayNotifications?.dismissDialog()
        mBLEViewModel?.scanLeDevice(false)
    }

}
