/*
 * Finds nearby Bluetooth LE devices that advertise the service UUID in
 * AppConstant.DEVICE_SERVICE_UUID, publishes them through LiveData, and starts a connection to a
 * chosen one. Calls need an order: checkForBLE caches the adapter that checkBLEState and
 * connectToDevice then dereference with !!. One of the init callback methods must create its
 * callback before scanLeDevice(true). Each scan clears the shared device list, and each callback
 * adds to it. Delayed main-thread runnables stop the scan and dismiss dialogs after fixed periods,
 * and the remove methods cancel any that are still pending.
 */
package com.ralvelor.voicecompanionapp.viewModel

import android.annotation.TargetApi
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log

import com.ralvelor.voicecompanionapp.R
import com.ralvelor.voicecompanionapp.activities.BleListingActivity
import com.ralvelor.voicecompanionapp.activities.DiscoverActivity
import com.ralvelor.voicecompanionapp.activities.WifiListingActivity
import com.ralvelor.voicecompanionapp.utility.AppConstant
import com.ralvelor.voicecompanionapp.utility.DisplayNotifications
import com.thedamfr.android.BleEventAdapter.BleEventAdapter

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

class BLEViewModel: ViewModel() {

    private var mDisplayNotifications: DisplayNotifications? = DisplayNotifications()

    private var bluetoothManager: BluetoothManager? = null
    /**
     * The same list instance is posted every time, so observers always receive this one mutable
     * list rather than a copy; contains checks keep each device in it once.
     */
    private var mBleList: MutableList<BluetoothDevice>? = mutableListOf()
    private var listScanResults: MutableLiveData<MutableList<BluetoothDevice>>? = MutableLiveData<MutableList<BluetoothDevice>>()

    /**
     * Cleared when a new scan starts and set by connectToDevice.
     */
    var selectedDevice: BluetoothDevice? = null
    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var mLEScanner: BluetoothLeScanner? = null
    private var filters: MutableList<ScanFilter>? = null
    private var settings: ScanSettings? = null
    /**
     * Kept in fields so removeHandlerBleRequest and removeHandlerBleConnect can cancel exactly the
     * runnable that was posted.
     */
    var runnableBleRequest: MyRunnableBleRequest? = null
    var runnableBleConnectRequest: MyRunnableBleConnectRequest? = null
    private var handlerBleRequest: Handler? = null
    private var handlerBleConnectRequest: Handler? = null

    internal fun getAllBleDevices(): LiveData<MutableList<BluetoothDevice>>? {
        return listScanResults
    }

    /**
     * Caches the manager and adapter in fields, then returns false when there is no adapter or the
     * LE system feature is missing.
     */
    fun checkForBLE(context: Context): Boolean {

        // Ensures Bluetooth LE is available on the device.
        bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        mBluetoothAdapter = bluetoothManager?.getAdapter()
        if (mBluetoothAdapter == null) {
            return false
        }
        return if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            false
        } else true
    }

    /**
     * When the adapter is off, this stops any scan and shows a dialog. Otherwise it dispatches on
     * the concrete activity type, and a context of any other type does nothing.
     */
    fun checkBLEState(context: Context) {
        if (!mBluetoothAdapter!!.isEnabled) {
            scanLeDevice(false)
            mDisplayNotifications?.displayErrorDialog(context, context.getString(R.string.bt_require_msg), context.getString(R.string.ok), context.getString(R.string.cancel))
        } else {
            if (context is DiscoverActivity)
                context.gotoBleListingScreen()
            else if (context is BleListingActivity)
                scanBLEDevices(context)
            else if (context is WifiListingActivity)
                context.connectDeviceWithBt()
        }
    }

    fun turnOnBLE() {
        mBluetoothAdapter?.enable()
    }

    /**
     * Posting the cleared list first makes observers empty their display before new results
     * arrive. Scanner setup and the scan start only after a 2000 ms delay on the main looper.
     */
    fun scanBLEDevices(context: Context) {
        selectedDevice = null
        mDisplayNotifications?.fetchData(context)
        mBleList?.clear()
        listScanResults?.postValue(mBleList)
        Handler(Looper.getMainLooper())
            .postDelayed(
                object : Runnable {
                    override fun run() {
                        // Initializes Bluetooth adapter.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            bluetoothManager =
                                context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
                            mBluetoothAdapter = bluetoothManager?.getAdapter()
                            mLEScanner = mBluetoothAdapter?.bluetoothLeScanner
                            // The filter limits platform results to devices that advertise the
                            // app's service; onScanResult checks the UUID again.
                            val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(AppConstant.DEVICE_SERVICE_UUID)).build()
                            filters = ArrayList()
                            filters?.add(filter)
                            settings =  ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
                        }

                        scanLeDevice(true)

                        // Cancels a stop runnable left from an earlier scan, so only the newest
                        // BLE_SCAN_PERIOD timeout is pending.
                        removeHandlerBleRequest()

                        handlerBleRequest = Handler(Looper.getMainLooper())
                        runnableBleRequest = MyRunnableBleRequest(context)
                        handlerBleRequest?.postDelayed(runnableBleRequest, AppConstant.BLE_SCAN_PERIOD)
                    }
                }
                , 2000
            )
    }

    /**
     * Uses the legacy adapter API below Lollipop and BluetoothLeScanner from Lollipop on. Any
     * exception is printed and ignored, so a failed start or stop leaves no other trace.
     */
    fun scanLeDevice(enable: Boolean) {
        if (enable) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter?.startLeScan(mLeScanCallback)
                } else {
                    mLEScanner?.startScan(filters, settings, mScanCallback)
                }
            }catch (e: Exception){
                e.printStackTrace()
            }
        } else {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter?.stopLeScan(mLeScanCallback)
                } else {
                    mLEScanner?.stopScan(mScanCallback)
                }
            }catch (e: Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * Turns the adapter on if it is off and records the selection. After 1000 ms it connects
     * through the BleEventAdapter singleton, stops scanning, and schedules a dialog dismissal
     * after DEVICE_SCAN_TIMEOUT.
     */
    fun connectToDevice(context: Context, bluetoothDevice: BluetoothDevice) {
        mDisplayNotifications?.fetchData(context)
        if (!mBluetoothAdapter!!.isEnabled) {
            mBluetoothAdapter?.enable()
        }
        selectedDevice = bluetoothDevice
        Log.e("TAG", "" + selectedDevice?.name)
        Handler(Looper.getMainLooper())
            .postDelayed(object : Runnable {
                override fun run() {
                    BleEventAdapter.getInstance().connectDevice(context, bluetoothDevice)

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        if (mBluetoothAdapter != null)
                            mBluetoothAdapter?.stopLeScan(mLeScanCallback)
                    } else {
                        if (mLEScanner != null)
                            mLEScanner?.stopScan(mScanCallback)
                    }
                    scanLeDevice(false)

                    // Cancels any earlier connect timeout before a new one is posted.
                    removeHandlerBleConnect()

                    handlerBleConnectRequest = Handler(Looper.getMainLooper())
                    runnableBleConnectRequest = MyRunnableBleConnectRequest(context)
                    handlerBleConnectRequest?.postDelayed(
                        runnableBleConnectRequest,
                        AppConstant.DEVICE_SCAN_TIMEOUT
                    )
                }
            }, 1000)
    }

    /**
     * Nulling both fields makes a second call a no-op until a new runnable is scheduled.
     */
    fun removeHandlerBleRequest() {
        if (handlerBleRequest != null) {
            handlerBleRequest?.removeCallbacks(runnableBleRequest)
            runnableBleRequest = null
            handlerBleRequest = null
        }
    }

    fun removeHandlerBleConnect() {
        if (handlerBleConnectRequest != null) {
            handlerBleConnectRequest?.removeCallbacks(runnableBleConnectRequest)
            runnableBleConnectRequest = null
            handlerBleConnectRequest = null
        }
    }

    /**
     * Walks advertising data as a sequence of structures, each made of a length byte, a type byte
     * and length-1 data bytes, and collects service UUIDs from the 16-bit and 128-bit list types.
     */
    private fun parseUUIDs(advertisedData: ByteArray): List<UUID> {
        var offset = 0
        var uuid: UUID
        val uuids: MutableList<UUID> = ArrayList()
        while (offset < advertisedData.size - 2) {
            // Read the length.
            var len = advertisedData[offset++].toInt()
            // A zero length marks the padding after the last structure, so parsing stops there.
            if (len == 0) break

            // Read the type.
            val type = advertisedData[offset++].toInt()

            // Read the uuid and store it.
            when (type) {
                // The len count includes the type byte, so the loop ends when only that byte is
                // left. For example, bytes 0x0D 0x18 give uuid16 0x180D, which expands to
                // "0000180d-0000-1000-8000-00805f9b34fb".
                0x02, 0x03 -> while (len > 1) {
                    val uuid16 = (advertisedData[offset++].toInt() and 0xff) or
                            (advertisedData[offset++].toInt() and 0xff shl 8)
                    len -= 2
                    uuid = UUID.fromString(
                        String.format(
                            "%08x-0000-1000-8000-00805f9b34fb",
                            uuid16
                        )
                    )
                    uuids.add(uuid)
                }
                0x06, 0x07 ->                     // Byte order of UUID string is reversed to match the byte order in the
                    // scan response data.
                    while (len >= 16) {
                        try {
                            // Wrap the advertised bits and order them.
                            val buffer = ByteBuffer.wrap(advertisedData, offset++, 16).order(ByteOrder.LITTLE_ENDIAN)
                            val mostSignificantBit = buffer.long
                            val leastSignificantBit = buffer.long
                            uuids.add(UUID(leastSignificantBit, mostSignificantBit))
                        } catch (e: IndexOutOfBoundsException) {
                            continue
                        } finally {
                            // Move the offset to read the next uuid.
                            offset += 15
                            len -= 16
                        }
                    }
                else -> {
                    // The type byte has already been read, so skipping len-1 bytes reaches the
                    // next structure.
                    offset += len - 1
                }
            }
        }
        return uuids
    }

    // Callback and listener events for Android 5 and up
    private var mScanCallback: ScanCallback? = null
    /**
     * Creates the callback only once, so repeated calls keep the instance that startScan and
     * stopScan share.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun initCallbackLollipop() {
        if (mScanCallback != null) return
        mScanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                super.onScanResult(callbackType, result)
                // A device is added only if it is new and its parsed scan record lists the app's
                // service UUID; each addition posts the whole list.
                if (!mBleList!!.contains(result.device)) {
                    val serviceUuid = result.getScanRecord()!!.getServiceUuids()
                    if (serviceUuid != null) {
                        if (serviceUuid.contains(ParcelUuid.fromString(AppConstant.DEVICE_SERVICE_UUID))) {
                            mBleList?.add(result.device)
                            listScanResults?.postValue(mBleList)
                        }
                    }
                }
            }

            // Batch results are logged but not added to the list.
            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                Log.e("TAG", "onBatchScanResults")
                for (sr in results) {
                }
            }

            override fun onScanFailed(errorCode: Int) {
                super.onScanFailed(errorCode)
                Log.e("TAG", "onScanFailed${errorCode}")
            }
        }
    }
    // Callback and listener events below Android 5
    private var mLeScanCallback: BluetoothAdapter.LeScanCallback? = null
    /**
     * The legacy callback gets only raw record bytes, so the UUIDs come from parseUUIDs. Any
     * exception, including a null record, is printed and the result dropped.
     */
    fun initScanCallbackSupport() {
        if (mLeScanCallback != null) return
        mLeScanCallback =
            object : BluetoothAdapter.LeScanCallback {
                override fun onLeScan(
                    device: BluetoothDevice?,
                    rssi: Int,
                    scanRecord: ByteArray?
                ) {
                    try {
                        val bleDeviceUUIDs = parseUUIDs(scanRecord!!)
                        if (!mBleList!!.contains(device)) {
                            if (bleDeviceUUIDs.contains(UUID.fromString(AppConstant.DEVICE_SERVICE_UUID))) {
                                mBleList?.add(device!!)
                                listScanResults?.postValue(mBleList)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
    }

    /**
     * Runs at the end of the scan period: it dismisses the progress dialog and stops scanning. If
     * nothing was found, it offers a retry dialog.
     */
    inner class MyRunnableBleRequest(context: Context) : Runnable {
        var context: Context? = context
        override fun run() {
            mDisplayNotifications?.dismissDialog()
            // Stops the scan of either API level.
            scanLeDevice(false)
            if (mBleList!!.isEmpty()) {
                Log.e("TAG", "List empty")
                mDisplayNotifications?.displayErrorDialog(context, context?.getString(R.string.ble_list_empty_msg), context?.getString(R.string.try_again), context?.getString(R.string.cancel))
            }
        }
    }

    /**
     * Runs when the connect timeout ends and only dismisses the progress dialog.
     */
    inner class MyRunnableBleConnectRequest(context: Context) : Runnable {
        var context: Context? = context
        override fun run() {
            mDisplayNotifications?.dismissDialog()
        }
    }

    /**
     * Formats the SSID into the wifi_setting_msg string and shows it with settings and cancel
     * buttons.
     */
    fun DisplayWifiDialog(context: Context, ssid: String){
        mDisplayNotifications?.displayErrorDialog(context, context.getString(R.string.wifi_setting_msg, ssid), context.getString(R.string.settings), context.getString(R.string.cancel))
    }

}
