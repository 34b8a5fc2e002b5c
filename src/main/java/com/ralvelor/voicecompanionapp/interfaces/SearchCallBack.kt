/*
 * Declares a callback that receives the Wi-Fi scan results found.
 */
package com.ralvelor.voicecompanionapp.interfaces

import android.net.wifi.ScanResult

public interface SearchCallBack {
    fun onNetworkDiscovered(scanResults: List<ScanResult>)
}
