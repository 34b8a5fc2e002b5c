/*
 * Runs a Wi-Fi scan through WifiHelper, keeps one result per non-empty SSID, and publishes that
 * list as LiveData for the UI. startScan creates the helper once and registers this object as its
 * SearchCallBack. It then clears old results, starts the search and calls fetchData.
 * onNetworkDiscovered dismisses the loader and posts the merged list. stopScan may discard the
 * helper, and checkWiFiConnection compares the current Wi-Fi SSID with a chosen one to decide
 * between navigation and a settings dialog.
 */
package com.ralvelor.voicecompanionapp.viewModel

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager

import com.ralvelor.voicecompanionapp.R
import com.ralvelor.voicecompanionapp.activities.WifiListingActivity
import com.ralvelor.voicecompanionapp.interfaces.SearchCallBack
import com.ralvelor.voicecompanionapp.utility.DisplayNotifications
import com.ralvelor.voicecompanionapp.utility.WifiHelper

class WiFiViewModel : ViewModel(), SearchCallBack {

    private var mWifiHelper: WifiHelper? = null
    private val mDisplayNotifications = DisplayNotifications()
    private val listScanResults = MutableLiveData<List<ScanResult>>()
    private val mWifiList: MutableList<ScanResult> = ArrayList()
    /**
     * Records SSIDs already added, so a name reported more than once, for example by two access
     * points, appears only once in mWifiList.
     */
    private val temp_ssid: MutableList<String> = ArrayList()

    /** Callback */
    override fun onNetworkDiscovered(scanResults: List<ScanResult>) {

        mDisplayNotifications?.dismissDialog()  //Dismiss loader
        for (result in scanResults) {
            // Results with an empty SSID are never added to the list.
            if (result.SSID != "") {
                if (temp_ssid?.contains(result.SSID) == false) {
                    temp_ssid?.add(result.SSID)
                    mWifiList?.add(result)
                }
            }
        }
        // postValue can be called from any thread; the same mutable list instance is posted on
        // every callback.
        listScanResults?.postValue(mWifiList)
    }

    /** Get all scan results in Wifi*/
    internal fun getAllwifis(): LiveData<List<ScanResult>>? {
        return listScanResults
    }

    /** Create the wifi helper if needed and scan wifis */
    fun startScan(context: Context) {
        if (mWifiHelper == null) {
            mWifiHelper = WifiHelper(context, true)
            mWifiHelper?.setSearchCallBack(this)
        }
        // A scan runs on every call, whether or not the helper already existed.
        makeWiFiScan(context)
    }

    /** Scan for nearby wifis */
    private fun makeWiFiScan(context: Context) {
        /**Reset previous results*/
        mWifiList?.clear()
        temp_ssid?.clear()
        // Posting the emptied list clears what observers show before new results arrive.
        listScanResults?.postValue(mWifiList)

        mWifiHelper?.startSearching()
        mDisplayNotifications?.fetchData(context)
    }

    fun stopScan() {
        // The helper is dropped only while it is still searching; otherwise it is kept and reused
        // by the next startScan.
        if (mWifiHelper != null && mWifiHelper?.isSearching()!!) {
            mWifiHelper?.stopSearching()
            mWifiHelper = null
        }
    }

    fun checkWiFiConnection(context: Context, ssid: String) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val networkInfo: NetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        if (networkInfo.isConnected) {
            val connectingInfo: WifiInfo = wifiManager.connectionInfo
            // The connected SSID is reported wrapped in quotes
            val wifiName = connectingInfo.ssid.replace("\"", "")
            if (ssid == wifiName) {
                (context as? WifiListingActivity)?.gotoDeviceListingScreen()
            } else {
                // Being on the wrong network and having no Wi-Fi connection both show the same
                // dialog naming the wanted ssid.
                mDisplayNotifications?.displayErrorDialog(
                    context, context.getString(R.string.wifi_setting_msg, ssid),
                    context.getString(R.string.settings), context.getString(R.string.cancel)
                )
            }
        } else {
            mDisplayNotifications?.displayErrorDialog(
                context, context.getString(R.string.wifi_setting_msg, ssid),
                context.getString(R.string.settings), context.getString(R.string.cancel)
            )
        }
    }
}
