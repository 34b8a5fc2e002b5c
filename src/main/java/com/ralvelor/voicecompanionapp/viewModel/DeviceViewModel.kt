/*
 * Discovers devices over UDP and keeps their list in LiveData, sends authorization, confirmation
 * and WiFi messages through DeviceManagement, and turns missing replies into dialogs through
 * main-thread timers. loadDevices starts the receiver, and each reply is passed to the main thread
 * and then to updateDeviceDetails. There checkDeviceStatus restarts or stops the response timeout
 * and writes the linking-process flag, the list is appended or merged, and a copy is posted. Each
 * timer is a Handler and Runnable field pair whose remove method cancels and clears both. The
 * scan, response and WiFi timeouts call stopSocket, so later replies need another loadDevices
 * call.
 */
package com.ralvelor.voicecompanionapp.viewModel

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.text.format.Formatter
import android.util.Log

import com.ralvelor.voicecompanionapp.R
import com.ralvelor.voicecompanionapp.activities.WifiListingActivity
import com.ralvelor.voicecompanionapp.interfaces.DeviceList
import com.ralvelor.voicecompanionapp.model.Device
import com.ralvelor.voicecompanionapp.utility.AppConstant
import com.ralvelor.voicecompanionapp.utility.DeviceManagement
import com.ralvelor.voicecompanionapp.utility.DisplayNotifications
import com.ralvelor.voicecompanionapp.utility.PreferencesHelper
import com.ralvelor.voicecompanionapp.utility.UdpRecieveProtocol

import org.json.JSONException
import org.json.JSONObject

/**
 * This class is ViewModel for Network Device operations
 */
class DeviceViewModel : ViewModel() {

    /**
     * Observers only ever receive copies of mDeviceList, posted after each change.
     */
    private val mAllDevices: MutableLiveData<List<Device>> = MutableLiveData()
    /**
     * Working list: updateDeviceDetails and sendConfirmationRequest replace or append entries, and
     * it is cleared when a scan, WiFi message or credential send starts.
     */
    private var mDeviceList: MutableList<Device>? = ArrayList()
    /**
     * Replaced by a new PreferencesHelper in each method that writes the linking-process flag,
     * right before the write.
     */
    var prefeernce: PreferencesHelper? = null

    /**
     * Destination for the auth code and confirmation request; the WiFi methods take a parameter of
     * the same name that shadows this field.
     */
    var mAddress: String = ""

    private var mDeviceManager: DeviceManagement = DeviceManagement()

    private var mDisplayNotifications: DisplayNotifications = DisplayNotifications()
    /**
     * Scan-timeout pair. This pair and the ones below follow the same rule: a non-null handler
     * means a callback was posted, and the matching remove method cancels it and clears both
     * fields.
     */
    private var handler: Handler? = null
    var runnable: MyRunnable? = null

    /**
     * Linking-response timeout, restarted by each intermediate device status.
     */
    private var handlerResponse: Handler? = null
    var responseRunnable: MyResponseRunnable? = null
    /**
     * Marks the end of the broadcast window started by sendBroadcast.
     */
    private var handlerSend: Handler? = null
    var runnableSend: MyRunnableSend? = null
    /**
     * Timeout for the reply to a confirmation request.
     */
    private var handlerRequest: Handler? = null
    var runnableRequest: MyRunnableRequest? = null
    /**
     * Timeout for the reply to a message sent to a WiFi-connected device.
     */
    private var handlerWiFiRequest: Handler? = null
    var runnableWiFiRequest: MyRunnableWiFiRequest? = null

    /**
     * True from sendBroadcast until MyRunnableSend runs; while true, device updates leave the
     * current dialog open.
     */
    var isbroadcastRunning = false

    /**
     * Null before loadDevices and after stopSocket.
     */
    private var udpReceiveProtocol: UdpRecieveProtocol? = null

    internal val allDevices: LiveData<List<Device>>?
        get() = mAllDevices

    /**
     * This method is to load devices to the list
     */
    fun loadDevices(context: Context) {
        // A receiver that still runs serves this request too: a second one could not bind the port.
        if (udpReceiveProtocol?.isAlive == true) return
        // The callback receives one Device per reply.
        udpReceiveProtocol =
            UdpRecieveProtocol(AppConstant.UDP_PORT, object : DeviceList {
                override fun addDevice(device: Device) {
                    // Replies come on the receiver's thread; the list and the timers are only
                    // touched on the main thread.
                    Handler(Looper.getMainLooper()).post { updateDeviceDetails(device, context) }
                }
            })
        if (udpReceiveProtocol != null) {
            udpReceiveProtocol?.start()
        }

    }

    /**
     * This method is to update device state when new device added
     *
     * @param device
     */
    fun updateDeviceDetails(device: Device, context: Context) {
        // The status is checked first, so the timers and the flag follow this reply before the
        // list changes.
        checkDeviceStatus(device, context)
        // A device that checkDeviceInList does not find is appended; a known one is merged in the
        // else branch.
        if (!mDeviceManager.checkDeviceInList(mDeviceList, device!!)) {
            mDeviceList?.add(device)
            // Observers receive a copy, so the list they hold does not change under them.
            mAllDevices?.postValue(mDeviceList?.toMutableList())
            if (!isbroadcastRunning)
                mDisplayNotifications?.dismissDialog()

            // Any reply cancels the scan, confirmation and WiFi-reply timeouts, so their failure
            // dialogs do not appear.
            removeHandler()
            removeHandlerRequest()
            removeHandlerWiFiRequest()
        } else {
            // The stored entry is combined with the new reply by mergeDeviceValueInList and
            // written back at the same index.
            val index = mDeviceManager.getDeviceIndexInList(mDeviceList, device)
            val mWrappedDevice: Device? = mDeviceManager.mergeDeviceValueInList(
                mDeviceList?.get(index), device
            )
            mDeviceList?.set(index, mWrappedDevice!!)
            mAllDevices?.postValue(mDeviceList?.toMutableList())
            if (!isbroadcastRunning)
                mDisplayNotifications?.dismissDialog()
            removeHandler()
            removeHandlerRequest()
            removeHandlerWiFiRequest()
        }
    }

    /**
     * This method is to show loader
     */
    fun displayLinkingProcessDialog(context: Context) {
        mDisplayNotifications?.displayLinkingProcessDialog(
            context,
            context.getString(R.string.linking_process)
        )
    }

    /**
     * This method is to display battery saver dialog
     */
    fun displayBatterySaverDialog(context: Context) {
        mDisplayNotifications?.displayBatterySaverDialog(context)
    }

    /**
     * This method is to check for staus of devices
     */
    fun checkDeviceStatus(device: Device, context: Context) {

        prefeernce = PreferencesHelper(context)
        // An empty status leaves the timers alone; any other status cancels the scan timeout.
        if (device?.mDeviceStatus != "") {
            removeHandler()
            // An intermediate status gives the device a full DEVICE_RESPONSE_TIMEOUT again;
            // complete or error ends the wait.
            if (device?.mDeviceStatus != AppConstant.DEVICE_STATUS_CONNECTION_COMPLETE &&
                device?.mDeviceStatus != AppConstant.DEVICE_STATUS_CONNECTION_ERROR
            ) {

                if (handlerResponse == null) {
                    handlerResponse = Handler(Looper.getMainLooper());
                    responseRunnable = MyResponseRunnable(context)
                    handlerResponse?.postDelayed(
                        responseRunnable,
                        AppConstant.DEVICE_RESPONSE_TIMEOUT
                    );

                } else {
                    // The pending timeout is cancelled before the new one is posted, so at most
                    // one stays pending.
                    removeResponseHandler()
                    handlerResponse = Handler(Looper.getMainLooper());
                    responseRunnable = MyResponseRunnable(context)
                    handlerResponse?.postDelayed(
                        responseRunnable,
                        AppConstant.DEVICE_RESPONSE_TIMEOUT
                    );

                }
            } else {
                removeResponseHandler()
            }
        }
        // The flag is false for empty, complete or error and true otherwise; for example, the
        // DEVICE_SEND_AUTH_TO_PRODUCT status from sendAuthCode sets it true and starts the
        // response timeout.
        if (device?.mDeviceStatus == AppConstant.DEVICE_STATUS_CONNECTION_COMPLETE || device?.mDeviceStatus == AppConstant.DEVICE_STATUS_CONNECTION_ERROR || device?.mDeviceStatus == "") {
            prefeernce?.savePreferences(AppConstant.SHARED_KEY_LINKING_PROCESS, false)
        } else {
            prefeernce?.savePreferences(AppConstant.SHARED_KEY_LINKING_PROCESS, true)
        }
    }

    /**
     * Dismisses the dialog, cancels the scan timeout, tells the receiver to stop and drops it, so
     * the next loadDevices builds a new one.
     */
    fun stopSocket() {
        mDisplayNotifications?.dismissDialog()
        removeHandler()
        if (udpReceiveProtocol != null) {
            udpReceiveProtocol?.setRunning(false)
            udpReceiveProtocol = null
        }
    }

    /**
     * Like the other remove methods, it does nothing when no callback is pending, so repeated
     * calls are harmless.
     */
    fun removeResponseHandler() {
        if (handlerResponse != null) {
            handlerResponse?.removeCallbacks(responseRunnable)
            responseRunnable = null
            handlerResponse = null
        }
    }

    fun removeHandler() {
        if (handler != null) {
            handler?.removeCallbacks(runnable)
            runnable = null
            handler = null
        }
    }

    fun removeHandlerSend() {
        if (handlerSend != null) {
            handlerSend?.removeCallbacks(runnableSend)
            runnableSend = null
            handlerSend = null
        }
    }

    fun removeHandlerRequest() {
        if (handlerRequest != null) {
            handlerRequest?.removeCallbacks(runnableRequest)
            runnableRequest = null
            handlerRequest = null
        }
    }

    fun removeHandlerWiFiRequest() {
        if (handlerWiFiRequest != null) {
            handlerWiFiRequest?.removeCallbacks(runnableWiFiRequest)
            runnableWiFiRequest = null
            handlerWiFiRequest = null
        }
    }

    /**
     * This method stores the IP address of the connected device
     * @param address
     */
    fun setIPAddress(address: String) {
        // Stores the destination used by sendAuthCode and sendConfirmationRequest, and read by the
        // authorization listener.
        mAddress = address
    }

    /**
     * This method is to send Broadcast message to all the devices
     *
     */
    fun sendBroadcast(context: Context) {

        // A new scan starts from an empty list that observers also see, with the linking flag
        // cleared.
        prefeernce = PreferencesHelper(context)
        mDeviceList?.clear()
        mAllDevices?.postValue(mDeviceList?.toMutableList())
        mDisplayNotifications.fetchData(context)
        prefeernce?.savePreferences(AppConstant.SHARED_KEY_LINKING_PROCESS, false)
        isbroadcastRunning = true
        // After the broadcast, MyRunnable shows the empty-list dialog after DEVICE_SCAN_TIMEOUT
        // unless a reply cancels it first.
        mDeviceManager?.sendBroadcast(context)
        removeHandler()
        handler = Handler(Looper.getMainLooper());
        runnable = MyRunnable(context)
        handler?.postDelayed(runnable, AppConstant.DEVICE_SCAN_TIMEOUT);

        // A separate timer ends the broadcast window after DEVICE_BROADCAST_TIMEOUT; replies do
        // not cancel it.
        removeHandlerSend()
        handlerSend = Handler(Looper.getMainLooper());
        runnableSend = MyRunnableSend(context)
        handlerSend?.postDelayed(
            runnableSend,
            AppConstant.DEVICE_BROADCAST_TIMEOUT
        );
    }

    /**
     * This method is to send authorization code to selected device
     *
     * @param authorizationCode
     * @param redirectUri
     * @param clientId
     */
    fun sendAuthCode(
        authorizationCode: String,
        redirectUri: String,
        clientId: String,
        context: Context
    ) {
        // The JSON carries the authorization code, redirect URI and client ID under the
        // AppConstant keys.
        prefeernce = PreferencesHelper(context)
        val json = JSONObject()
        json.put(AppConstant.DEVICE_AUTH_CODE, authorizationCode)
        json.put(AppConstant.DEVICE_REDIRECT_URL, redirectUri)
        json.put(AppConstant.DEVICE_CLIENT_ID, clientId)
        prefeernce?.savePreferences(AppConstant.SHARED_KEY_LINKING_PROCESS, true)

        // After sending, a local Device with mAddress and status DEVICE_SEND_AUTH_TO_PRODUCT goes
        // through updateDeviceDetails like a reply, which starts the response timeout and sets the
        // flag.
        mDeviceManager?.sendAuthCode(json, mAddress)
        updateDeviceDetails(
            Device(
                "",
                "",
                "",
                "",
                mAddress,
                AppConstant.DEVICE_SEND_AUTH_TO_PRODUCT, ""
            ), context
        )
    }

    /**
     * This method is send hardcoded Broadcast message to WiFi connected devices.
     * @param context
     */

    fun sendMsgToWiFiConnectedDevice(context: Context, mAddress: String) {
        // Uses the mAddress parameter, not the field set by setIPAddress.
        prefeernce = PreferencesHelper(context)
        mDeviceList?.clear()
        mAllDevices?.postValue(mDeviceList?.toMutableList())
        val json = JSONObject()
        mDisplayNotifications.fetchData(context)
        json.put("State", AppConstant.BROADCAST_MSG)
        json.put("Mode", "AP Mode")
        prefeernce?.savePreferences(AppConstant.SHARED_KEY_LINKING_PROCESS, false)

        mDeviceManager?.sendMsgToWiFiDevice(json, mAddress)

        // Unless a reply arrives within DEVICE_RESPONSE_TIMEOUT, MyRunnableWiFiRequest stops the
        // receiver and shows the WiFi device message.
        removeHandlerWiFiRequest()
        handlerWiFiRequest = Handler(Looper.getMainLooper());
        runnableWiFiRequest = MyRunnableWiFiRequest(context)
        handlerWiFiRequest?.postDelayed(
            runnableWiFiRequest,
            AppConstant.DEVICE_RESPONSE_TIMEOUT
        );
    }

    /**
     * Delegates to DeviceManagement; no timer of this class is affected.
     */
    fun stopTimer() {
        mDeviceManager.stopTimer()

    }

    /**
     * This method sends the WiFi credentials to the WiFi connected device.
     * @param context
     */

    @Throws(JSONException::class)
    fun sendWiFiCredentials(
        context: Context,
        mAddress: String,
        ssid: String,
        password: String,
        type: String
    ) {
        prefeernce = PreferencesHelper(context)
        mDisplayNotifications.fetchData(context)
        mDeviceList?.clear()
        mAllDevices?.postValue(mDeviceList?.toMutableList())
        val json = JSONObject()
        json.put("SSID", ssid)
        json.put("Password", password)
        prefeernce?.savePreferences(AppConstant.SHARED_KEY_LINKING_PROCESS, false)
        mDeviceManager.sendCredToWiFiDevice(json, mAddress)

        // After DEVICE_SEND_CRED_TIMEOUT the dialog is replaced whatever the device replied; a new
        // one is shown only when the context is a WifiListingActivity.
        android.os.Handler(Looper.getMainLooper()).postDelayed(
            Runnable {
                mDisplayNotifications?.dismissDialog()
                if (context is WifiListingActivity) {
                    // "update_mode" shows the update message; any other type shows a dialog naming
                    // the SSID, with settings and cancel buttons.
                    if (type == "update_mode") {
                        mDisplayNotifications?.displayLinkingProcessDialog(
                            context, context.getString(R.string.cred_update_msg)
                        )
                    } else {
                        mDisplayNotifications?.displayErrorDialog(
                            context,
                            context?.getString(
                                R.string.wifi_setting_msg,
                                ssid
                            ),
                            context?.getString(R.string.settings),
                            context?.getString(R.string.cancel)
                        )
                    }
                }
            },
            AppConstant.DEVICE_SEND_CRED_TIMEOUT
        )
    }

    /**
     * Returns the gateway IP address when [s] is "ipAddress", otherwise the SSID of the connected WiFi.
     */
    fun getIpAddOfWiFi(context: Context, s: String): String {
        // Defaults to the SSID, and to the gateway address when s is "ipAddress".
        var ipAddress = ""
        try {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val dhcpInfo = wifiManager.dhcpInfo
            val wifiInfo: WifiInfo = wifiManager.getConnectionInfo()
            ipAddress = wifiInfo.ssid
            // formatIpAddress turns the integer gateway from dhcpInfo into dotted-decimal text.
            var subnetAddress = Formatter.formatIpAddress(dhcpInfo.gateway)
            Log.e("TAG" ,    ""+subnetAddress)
            if (s == "ipAddress") {
                ipAddress = subnetAddress
            }
        } catch (ex: Exception) {
            if (s == "ipAddress") {
                ipAddress = "0.0.0.0"
            } else {
                ipAddress = ""
            }
        }

        return ipAddress
    }

    /**
     * True only when the WiFi network type reports a connection.
     */
    fun checkWiFiConnection(context: Context): Boolean {
        val manager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Wifi
        return manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected
    }

    fun sendConfirmationRequest(context: Context) {
        mDisplayNotifications.fetchData(context)
        // If a listed device has the confirm-response state, its entry is updated through
        // updateStateValueInList and posted before the request goes out.
        if (mDeviceManager.checkDeviceState(
                mDeviceList,
                AppConstant.DEVICE_STATE_CONFIRM_RESPONSE
            )
        ) {
            val confirmDeviceIndex: Int = mDeviceManager.getConfirmDeviceIndexInList(
                mDeviceList,
                AppConstant.DEVICE_STATE_CONFIRM_RESPONSE
            )

            val mWrappedDevice: Device? = mDeviceManager.updateStateValueInList(
                mDeviceList?.get(confirmDeviceIndex)!!
            )
            mDeviceList?.set(confirmDeviceIndex, mWrappedDevice!!)
            mAllDevices?.postValue(mDeviceList?.toMutableList())
        }

        // The request is sent 500 ms later on the main thread, with the flag cleared, to mAddress.
        android.os.Handler(Looper.getMainLooper()).postDelayed(Runnable {
            prefeernce = PreferencesHelper(context)
            val json = JSONObject()
            json.put("State", AppConstant.DEVICE_CONFIRM_REQUEST_MSG)

            prefeernce?.savePreferences(AppConstant.SHARED_KEY_LINKING_PROCESS, false)
            mDeviceManager.sendConfirmCode(json, mAddress)
            // MyRunnableRequest shows the failure dialog after DEVICE_RESPONSE_TIMEOUT unless a
            // reply cancels it.
            removeHandlerRequest()
            handlerRequest = Handler(Looper.getMainLooper());
            runnableRequest = MyRunnableRequest(context)
            handlerRequest?.postDelayed(
                runnableRequest,
                AppConstant.DEVICE_RESPONSE_TIMEOUT
            );
        }, 500)
    }

    /**
     * Scan timeout: it stops the receiver and offers a retry through the empty-list dialog.
     */
    inner class MyRunnable : Runnable {

        var context: Context? = null

        constructor(context: Context) {
            this.context = context
        }

        override fun run() {

            stopSocket()
            mDisplayNotifications?.dismissDialog()
            mDisplayNotifications?.emptyDataDialog(
                context, context?.getString(R.string.empty_list),
                context?.getString(R.string.try_again),
                context?.getString(R.string.cancel)
            )
        }
    }

    /**
     * Linking timeout: it stops the receiver and shows the linking-timeout error.
     */
    inner class MyResponseRunnable : Runnable {

        var context: Context? = null

        constructor(context: Context) {
            this.context = context
        }

        override fun run() {

            stopSocket()
            mDisplayNotifications?.displayErrorDialog(
                context, context?.getString(R.string.linking_timeout),
                context?.getString(R.string.try_again), context?.getString(R.string.cancel)
            )
        }
    }

    /**
     * Ends the broadcast window; with devices found it dismisses the dialog, and with none it
     * leaves the dialog open for the scan timeout.
     */
    inner class MyRunnableSend : Runnable {

        var context: Context? = null

        constructor(context: Context) {
            this.context = context
        }

        override fun run() {
            isbroadcastRunning = false
            if (!mDeviceList?.isEmpty()!!) {
                mDisplayNotifications?.dismissDialog()
            }
        }
    }

    /**
     * Confirmation timeout: the receiver keeps running, and only the failure dialog is shown.
     */
    inner class MyRunnableRequest : Runnable {

        var context: Context? = null

        constructor(context: Context) {
            this.context = context
        }

        override fun run() {

            mDisplayNotifications?.dismissDialog()
            mDisplayNotifications?.displayErrorDialog(
                context, context?.getString(R.string.confirm_request_fail_msg),
                context?.getString(R.string.try_again), context?.getString(R.string.cancel)
            )
        }
    }

    /**
     * WiFi-reply timeout: it stops the receiver and shows the WiFi device message in the linking
     * dialog.
     */
    inner class MyRunnableWiFiRequest : Runnable {

        var context: Context? = null

        constructor(context: Context) {
            this.context = context
        }

        override fun run() {

            stopSocket()
            mDisplayNotifications?.dismissDialog()
            mDisplayNotifications?.displayLinkingProcessDialog(
                context, context?.getString(R.string.wifi_device_msg)!!
            )
        }
    }
}
