/*
 * Looks up devices in a list by address or state, fills a device's blank fields from another
 * device, and sends JSON messages to devices through UdpSendProtocol. For discovery, sendBroadcast
 * builds a State/Mode message and picks a target address: first the DHCP-derived broadcast, then
 * the Wi-Fi interface's broadcast, then AppConstant.BROADCAST_ADDRESS. callBroadcastTask then
 * starts a Timer that repeats the send until count reaches AppConstant.NO_OF_BROADCAST. mTimer and
 * count are shared by the timer task, stopTimer and callBroadcastTask, so each new broadcast
 * cancels the old timer before resetting count. The single-message senders post one delayed send
 * on the main looper.
 */
package com.ralvelor.voicecompanionapp.utility

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.ralvelor.voicecompanionapp.model.Device
import java.io.IOException
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Timer
import java.util.TimerTask
import org.json.JSONObject

//
// This class provides utility methods for the device list and for sending UDP messages to devices.
//
class DeviceManagement {

    fun checkDeviceInList(
        mDeviceList: List<Device>?,
        device: Device
    ): Boolean {
        // The list must not be null, because the !! throws on null. An empty list gives the empty
        // range 0..-1 and returns false. Devices match by mDeviceAddress only.
        for (u in 0..mDeviceList!!.size - 1) {
            if (mDeviceList[u].mDeviceAddress == device.mDeviceAddress) {
                return true
            }
        }
        return false
    }

    fun checkDeviceState(
        mDeviceList: List<Device>?,
        state: String
    ): Boolean {
        // A device matches only if its mState equals state exactly.
        for (u in 0..mDeviceList!!.size - 1) {
            if (mDeviceList[u].mState == state) {
                return true
            }
        }
        return false
    }

    fun getDeviceIndexInList(
        mDeviceList: List<Device>?,
        device: Device
    ): Int {
        // Returns the first matching index, or -1 if there is none. For example, addresses [A, B,
        // B] looked up with B give 1.
        var index = -1
        for (u in 0..mDeviceList!!.size - 1) {
            if (mDeviceList[u].mDeviceAddress == device.mDeviceAddress) {
                index = u;
                break;
            }
        }
        return index
    }

    fun getConfirmDeviceIndexInList(
        mDeviceList: List<Device>?,
        state: String
    ): Int {
        // Works like getDeviceIndexInList but matches on mState.
        var index = -1
        for (u in 0..mDeviceList!!.size - 1) {
            if (mDeviceList[u].mState == state) {
                index = u;
                break;
            }
        }
        return index
    }

    /**
     * For each of the six string fields, mDevice keeps its value when it is non-empty and
     * otherwise takes obj's value. mDevice is changed in place and returned. obj is dereferenced
     * only for empty fields, so a null obj throws only if some field is empty. For example, mDsn
     * "" with obj.mDsn "X" becomes "X".
     */
    fun mergeDeviceValueInList(obj: Device?, mDevice: Device): Device? {
        if (mDevice.mProductID != "")
            mDevice.mProductID = mDevice.mProductID
        else
            mDevice.mProductID = obj!!.mProductID
        if (mDevice.mDsn != "")
            mDevice.mDsn = mDevice.mDsn
        else
            mDevice.mDsn = obj!!.mDsn
        if (mDevice.mCodeChallenge != "")
            mDevice.mCodeChallenge = mDevice.mCodeChallenge
        else
            mDevice.mCodeChallenge = obj!!.mCodeChallenge
        if (mDevice.mState != "")
            mDevice.mState = mDevice.mState
        else
            mDevice.mState = obj!!.mState
        if (mDevice.mDeviceStatus != "")
            mDevice.mDeviceStatus = mDevice.mDeviceStatus
        else
            mDevice.mDeviceStatus = obj!!.mDeviceStatus
        if (mDevice.mMetadata != "")
            mDevice.mMetadata = mDevice.mMetadata
        else
            mDevice.mMetadata = obj!!.mMetadata
        return mDevice;
    }

    fun updateStateValueInList(obj: Device): Device? {
        // Clears the state on the passed object itself and returns that same instance.
        obj.mState = ""
        return obj;
    }

    //Timer to send broadcast messages once 5 sec
    private var mTimer: Timer? = null

    fun sendBroadcast(context: Context) {
        val mMessage = JSONObject()
        mMessage.put("State", AppConstant.BROADCAST_MSG)
        mMessage.put("Mode", "Broadcast")
        try {
            val addr = getBroadcastAddress(context)
            // The address is resolved right away, but the timer starts 100 ms later on the calling
            // thread's looper.
            Handler().postDelayed({
                if (null != addr)
                    callBroadcastTask(mMessage, addr.hostAddress)
                else {
                    val broadcast = getBroadcastAdd(context)
                    if (broadcast == null)
                        callBroadcastTask(mMessage, AppConstant.BROADCAST_ADDRESS)
                    else
                        callBroadcastTask(mMessage, broadcast)
                }
            }, 100L)
        } catch (e: Exception) {
            Log.e("TAG Exception", e.toString())
        }
    }

    //Send broadcast messages by using timer
    private var count: Int = 0
    private inner class sendBroadcastTask(mJson: JSONObject, addr: String) : TimerTask() {
        private val mAddress = addr
        private val mJson = mJson
        /**
         * Runs on the Timer's own thread, where it reads and increments the shared count.
         */
        override fun run() {
            Log.e("TAG", "count " + count)
            // With NO_OF_BROADCAST = 3, sends happen at 0, 5 and 10 s, and the run at 15 s cancels
            // the timer.
            if (count < AppConstant.NO_OF_BROADCAST) {
                UdpSendProtocol(mJson.toString(), mAddress).execute()
                count++
            } else
                stopTimer()
        }
    }

    //Stop timer to stop sending broadcast messages
    fun stopTimer() {
        if (mTimer != null) {
            mTimer!!.cancel()
            mTimer = null
        }
    }

    //Init to send broadcast messages
    fun callBroadcastTask(mJson: JSONObject, addr: String) {
        // Cancelling first keeps a single timer running, and count restarts from zero for the new
        // message.
        stopTimer()
        mTimer = Timer()
        count = 0
        // Starts with no delay and repeats at a fixed rate of every 5000 ms.
        mTimer!!.scheduleAtFixedRate(sendBroadcastTask(mJson, addr), 0, 5000L)

    }

    //Broadcast address computed from the DHCP info
    fun getBroadcastAddress(c: Context): InetAddress? {
        val wifi = c.getSystemService(Context.WIFI_SERVICE) as WifiManager;
        val dhcp = wifi.dhcpInfo
        if (dhcp == null)
            return null
        // A zero netmask gives no subnet, so null sends the caller to the next fallback.
        if (dhcp.netmask == 0)
            return null
        val broadcast = dhcp.ipAddress and dhcp.netmask or dhcp.netmask.inv()
        val quads = ByteArray(4);
        for (k in 0..3)
            // Byte k takes bits k*8 to k*8+7, lowest first, so the first array element is the
            // lowest byte of the int.
            quads[k] = (broadcast.shr(k * 8) and 0xff).toByte()
        return InetAddress.getByAddress(quads)
    }

    //Broadcast address of the network interface that holds the Wi-Fi IP address
    fun getBroadcastAdd(context: Context): String? {
        val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val dhcp = wifi.dhcpInfo ?: return null
        val ipAddress = dhcp.ipAddress
        var add: String? = null
        try {
            // Rebuilds the Wi-Fi IP from the int, low byte first, and finds the interface that
            // holds it. The result is null when no interface does.
            val en = NetworkInterface.getByInetAddress(
                InetAddress.getByAddress(
                byteArrayOf(
                    (ipAddress and 0xff).toByte(),
                    (ipAddress shr 8 and 0xff).toByte(),
                    (ipAddress shr 16 and 0xff).toByte(),
                    (ipAddress shr 24 and 0xff).toByte()
                )
            ))
            // Only the second interface address is read, and add stays null when there is none or
            // it has no broadcast.
            if (en != null && en.interfaceAddresses.getOrNull(1) != null) {
                if (en.interfaceAddresses[1].broadcast != null) {
                    val ia = en.interfaceAddresses[1].broadcast
                    add = ia.hostAddress
                }
            }
        } catch (e: IOException) {
            // Address and socket lookup errors are IOExceptions; null makes sendBroadcast use the
            // constant address.
            Log.e("TAG", e.toString())
            return null
        }
        return add
    }

    fun sendAuthCode(mJson: JSONObject, mAddress: String) {
        // Posting to the main looper lets any thread call this. The send happens 100 ms later and
        // nothing is returned.
        Handler(Looper.getMainLooper()).postDelayed(
            {
                UdpSendProtocol(mJson.toString(), mAddress).execute()
            },
            100L
        )
    }

    fun sendConfirmCode(mJson: JSONObject, mAddress: String) {
        // Same delayed main-looper send as sendAuthCode.
        Handler(Looper.getMainLooper()).postDelayed(
            {
                UdpSendProtocol(mJson.toString(), mAddress).execute()
            },
            100L
        )
    }

  //Send msg to wifidevice
  fun sendMsgToWiFiDevice(mJson: JSONObject, mAddress: String) {
    // Same delayed main-looper send as sendAuthCode.
    Handler(Looper.getMainLooper()).postDelayed({
      UdpSendProtocol(mJson.toString(), mAddress).execute()
    }, 100L)
  }

  //Send cred to wifidevice
  fun sendCredToWiFiDevice(mJson: JSONObject, mAddress: String) {
    // Same delayed main-looper send as sendAuthCode.
    Handler(Looper.getMainLooper()).postDelayed({
      UdpSendProtocol(mJson.toString(), mAddress).execute()
    }, 100L)
  }
}
