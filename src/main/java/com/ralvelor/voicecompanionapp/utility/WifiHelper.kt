package com.ralvelor.voicecompanionapp.utility

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager

import com.ralvelor.voicecompanionapp.interfaces.SearchCallBack

/**
 * Custom helper class to interact with WiFi features
 */
class WifiHelper(context: Context, enable: Boolean) {
    // hands the scan results to the search callback once a scan has finished
    private val mBroadcastReceiver: BroadcastReceiver = object: BroadcastReceiver()
    {
        // This receiver is built before the manager and callback are assigned, but it reads them
        // only when a broadcast arrives.
        override fun onReceive(context: Context, intent: Intent)
        {
            // The callback is read at delivery, so one set after starting still receives results.
            if(mSearchCallBack != null) {
                val scanResults: List<ScanResult>? = mWifiManager?.scanResults
                mSearchCallBack?.onNetworkDiscovered(scanResults!!)
            }
        }
    }
    private var mWifiManager: WifiManager? = null
    private var mContext: Context? = null
    private var mSearchCallBack: SearchCallBack? = null
    // boolean to check if network search is running or not
    private var searching = false

    init {
        mContext = context
        mWifiManager = mContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // enable wifi
        mWifiManager!!.isWifiEnabled = enable
    }

    fun setSearchCallBack(mSearchCallBack: SearchCallBack){
        this.mSearchCallBack = mSearchCallBack
    }

    /**
     * Use to start network search
     */
    fun startSearching(){
        // if search callback interface is not initialized then don't start search
        if(mSearchCallBack == null){
            // Returning here leaves no receiver registered and the flag false.
            return
        }
        // register broadcast receiver for Receiving the intent when search is completed
        mContext?.registerReceiver(mBroadcastReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        // start scanning
        mWifiManager?.startScan()
        // set search flag to true
        searching = true
    }

    /**
     * Use to stop network search
     */
    fun stopSearching(){
        // unregister the broadcast receiver and set search flag to false
        try{
            // Unregistering a receiver that is not registered throws, so stopping without a prior
            // start falls into the catch and leaves the flag as it was.
            mContext?.unregisterReceiver(mBroadcastReceiver)
            searching = false
        }
        catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Use to get the status of network search
     */
    fun isSearching():Boolean{
        return searching
    }
}
