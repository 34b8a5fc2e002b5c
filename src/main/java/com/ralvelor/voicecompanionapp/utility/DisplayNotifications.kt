/*
 * Shows and tracks the app's modal dialogs, and routes each dialog's button presses back to the
 * activity that opened it. One instance holds at most one dialog and its builder at a time, and
 * each display method first calls dismissDialog before it builds a new non-cancelable dialog and
 * shows it. Button callbacks check the concrete activity type of the passed context and, in
 * displayErrorDialog, the exact content string to choose which activity method to call. The
 * battery-saver dialog leads into displayPermissionsRequest, and the Wi-Fi password dialog uses a
 * custom layout whose listeners are attached after it is shown.
 */
package com.ralvelor.voicecompanionapp.utility

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import com.ralvelor.voicecompanionapp.R
import com.ralvelor.voicecompanionapp.activities.BleListingActivity
import com.ralvelor.voicecompanionapp.activities.DeviceListingActivity
import com.ralvelor.voicecompanionapp.activities.DiscoverActivity
import com.ralvelor.voicecompanionapp.activities.WifiListingActivity

class DisplayNotifications {

    /**
     * The dialog currently tracked by this instance, shared by every display method; it is null
     * after dismissDialog, so only the latest dialog can be closed through this field.
     */
    private var materialDialog: MaterialDialog? = null
    /**
     * Kept and cleared together with materialDialog; each display method sets it to a new builder.
     */
    private var builder: MaterialDialog.Builder? = null

    /**
     * Shows an indeterminate "please wait" spinner that the user cannot cancel; progress(true, 0)
     * picks the indeterminate style, so the max value 0 has no effect, and the spinner stays until
     * dismissDialog or another display method runs.
     */
    fun fetchData(context: Context) {
        // Closes any earlier dialog before the field is overwritten; without this step the old
        // dialog would stay on screen with no reference left to close it.
        dismissDialog()
        builder = MaterialDialog.Builder(context)
        builder!!.cancelable(false)
        builder!!.progress(true, 0)
        builder!!.contentColor(Color.BLACK)
        builder!!.widgetColor(context.getColor(R.color.colorPrimary))
        builder!!.content(context.getString(R.string.please_wait))
        materialDialog = builder!!.build()
        // If show throws, for example because the activity window is already gone, the exception
        // is dropped and materialDialog still holds the unshown dialog.
        try {
            materialDialog!!.show()
        } catch (ignore: Exception) {
        }
    }


    /**
     * To request that the app be exempted from battery optimizations
     */
    fun displayPermissionsRequest(context: Context) {
        // The !! on the next line turns a null system service into a NullPointerException.
        val powerManager = context.getSystemService(PowerManager::class.java)
        val packageName = context.packageName
        // The system prompt opens only when the app is not yet exempt, so once the exemption is
        // granted, later calls do nothing.
        if (!powerManager!!.isIgnoringBatteryOptimizations(packageName)) {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            // The intent expects a "package:" URI naming the app that asks for the exemption.
            intent.data = Uri.parse("package:$packageName")
            context.startActivity(intent)
        }
    }

    /**
     * To dismiss the dialog
     */
    fun dismissDialog() {
        // The null check makes repeated calls, or a call made before any dialog exists, do
        // nothing.
        if (materialDialog != null) {
            materialDialog!!.dismiss()
            materialDialog = null
            builder = null
        }
    }

    /**
     * @param context - current context
     * @param string - Information to be displayed
     */
    fun emptyDataDialog(context: Context?, string: String?, positive: String?, negative: String?) {
        // Both buttons dismiss first; OK retries getDevice in DeviceListingActivity or
        // DiscoverActivity, while the negative button goes back only in DeviceListingActivity. In
        // any other context both buttons just close the dialog, and a null argument throws at its
        // !!.
        dismissDialog()
        builder = MaterialDialog.Builder(context!!)
        builder!!.cancelable(false)
        builder!!.positiveColor(context.getColor(R.color.colorPrimary))
        builder!!.negativeColor(context.getColor(R.color.colorPrimary))
        builder!!.positiveText(positive!!)
        builder!!.negativeText(negative!!)
        builder!!.content(string!!)
        builder!!.contentColor(context.getColor(android.R.color.black))
        builder!!.onPositive { dialog, which ->
            dialog.dismiss()
            when (context) {
                is DeviceListingActivity -> {
                    context.getDevice()
                }
                is DiscoverActivity -> {
                    context.getDevice()
                }
            }
        }
        builder!!.onNegative { dialog, which ->
            dialog.dismiss()
            when (context) {
                is DeviceListingActivity -> {
                    context.onBackPressed()
                }
            }
        }
        materialDialog = builder!!.build()
        try {
            materialDialog!!.show()
        } catch (ignore: Exception) {
        }
    }

    /**
     * @param context - current context
     * @param string - Information to be displayed
     */
    fun displayErrorDialog(
        context: Context?,
        string: String?,
        positive: String?,
        negative: String?
    ) {
        // The content string also serves as the action key: the callbacks compare it with resource
        // strings, so a caller must pass exactly the resource text for a button to do more than
        // close the dialog.
        dismissDialog()
        builder = MaterialDialog.Builder(context!!)
        builder!!.cancelable(false)
        builder!!.positiveColor(context.getColor(R.color.colorPrimary))
        builder!!.negativeColor(context.getColor(R.color.colorPrimary))
        builder!!.positiveText(positive!!)
        builder!!.negativeText(negative!!)
        builder!!.content(string!!)
        builder!!.contentColor(context.getColor(android.R.color.black))
        builder!!.onPositive { dialog, _ ->
            dialog.dismiss()
            when (context) {
                is DeviceListingActivity -> {
                    // For example, if the text equals confirm_request_fail_msg, OK resends the
                    // confirm request; device_action_msg leads to updateWifiCredentials; any other
                    // text falls through to getDevice.
                    if (string == context.getString(R.string.confirm_request_fail_msg))
                        context.sendConfirmRequest()
                    else if (string == context.getString(R.string.device_action_msg))
                        context.updateWifiCredentials()
                    else
                        context.getDevice()
                }
                is WifiListingActivity -> {
                    if (string == context.getString(R.string.permission_location_access))
                        context.requestLocationPermissions()
                    else if (string == context.getString(R.string.permissions_not_granted))
                        context.goToSettings()
                    else if (string == context.getString(R.string.permission_gps_access))
                        context.turnOnGpsRequest()
                    else if (string == context.getString(R.string.bt_require_msg))
                        context.turnOnBLERequest()
                    else if (string!!.contains("Please connect with"))
                        context.turnOnWifiRequest()
                }
                is BleListingActivity -> {
                    if (string == context.getString(R.string.permission_location_access))
                        context.requestLocationPermissions()
                    else if (string == context.getString(R.string.permissions_not_granted))
                        context.goToSettings()
                    else if (string == context.getString(R.string.permission_gps_access))
                        context.turnOnGpsRequest()
                    else if (string == context.getString(R.string.bt_require_msg))
                        context.turnOnBLERequest()
                    else if (string == context.getString(R.string.ble_list_empty_msg))
                        context.startScanProcess()
                    else if (string!!.contains("Please connect with")) {

                    }
                }
                is DiscoverActivity -> {
                    // Only the invalid_data and bt_require_msg messages have an action; any other
                    // text just closes the dialog.
                    if (string == context.getString(R.string.invalid_data))
                        context.getDevice()
                    else if (string == context.getString(R.string.bt_require_msg))
                        context.turnOnBLERequest()
                }
            }
        }
        // For device_action_msg the two buttons differ: OK updates the credentials, while this
        // button sends the confirm request instead; every other message goes back.
        builder!!.onNegative { dialog, _ ->
            dialog.dismiss()
            when (context) {
                is DeviceListingActivity -> {
                    if (string == context.getString(R.string.device_action_msg))
                        context.sendConfirmRequest()
                    else
                        context.onBackPressed()
                }
                is WifiListingActivity -> {
                    // Only the three permission/GPS messages and the Bluetooth message go back;
                    // any other message simply closes the dialog.
                    if (string == context.getString(R.string.permission_location_access))
                        context.onBackPressed()
                    else if (string == context.getString(R.string.permissions_not_granted))
                        context.onBackPressed()
                    else if (string == context.getString(R.string.permission_gps_access))
                        context.onBackPressed()
                    else if (string == context.getString(R.string.bt_require_msg))
                        context.onBackPressed()
                }
                is BleListingActivity -> {
                    // Same as the Wi-Fi listing branch, plus ble_list_empty_msg, whose OK button
                    // restarts the scan.
                    if (string == context.getString(R.string.permission_location_access))
                        context.onBackPressed()
                    else if (string == context.getString(R.string.permissions_not_granted))
                        context.onBackPressed()
                    else if (string == context.getString(R.string.permission_gps_access))
                        context.onBackPressed()
                    else if (string == context.getString(R.string.bt_require_msg))
                        context.onBackPressed()
                    else if (string == context.getString(R.string.ble_list_empty_msg))
                        context.onBackPressed()
                }
            }
        }
        materialDialog = builder!!.build()
        try {
            materialDialog!!.show()
        } catch (ignore: Exception) {
        }
    }

    /**
     * @param context - current context
     * @param string - Information to be displayed
     */
    fun displayLinkingProcessDialog(context: Context?, string: String) {
        // Shows a single OK button, since no negative text is set; in WifiListingActivity pressing
        // it leaves the screen through onBackPressed.
        dismissDialog()
        builder = MaterialDialog.Builder(context!!)
        builder!!.cancelable(false)
        builder!!.positiveColor(context.getColor(R.color.colorPrimary))
        builder!!.negativeColor(context.getColor(R.color.colorPrimary))
        builder!!.positiveText(context.getString(R.string.ok))
        builder!!.content(string)
        builder!!.contentColor(context.getColor(android.R.color.black))
        builder!!.onPositive { dialog, which ->
            dialog.dismiss()
            when (context) {
                is WifiListingActivity -> {
                    context.onBackPressed()
                }
            }
        }
        materialDialog = builder!!.build()
        try {
            materialDialog!!.show()
        } catch (ignore: Exception) {
        }
    }

    /**
     * @param context - current context
     */
    fun displayBatterySaverDialog(context: Context?) {
        // Explains the battery-saver situation; OK then asks for the exemption.
        dismissDialog()
        builder = MaterialDialog.Builder(context!!)
        builder!!.cancelable(false)
        builder!!.positiveColor(context.getColor(R.color.colorPrimary))
        builder!!.negativeColor(context.getColor(R.color.colorPrimary))
        builder!!.positiveText(context.getString(R.string.ok))
        builder!!.content(context.getString(R.string.battery_saver_msg))
        builder!!.contentColor(context.getColor(android.R.color.black))
        builder!!.onPositive { dialog, which ->
            dialog.dismiss()
            // displayPermissionsRequest opens the system prompt only when the app is not already
            // exempt.
            this.displayPermissionsRequest(context)
        }
        materialDialog = builder!!.build()
        try {
            materialDialog!!.show()
        } catch (ignore: Exception) {
        }
    }


    /**
     * @param context - Current Context
     * @param ipAddress - IP Address to be sent to respective device.
     * @param s - wifi/hotspot
     */
    fun displayWiFiPasswordDialog(
        context: Context,
        ssid: String,
        ipAddress: String,
        s: String,
        type: String?
    ) {
        // Collects a network name and password and, from WifiListingActivity, passes them with
        // ipAddress and type to SendCredtoDevice.
        dismissDialog()
        builder = MaterialDialog.Builder(context)
        builder!!.cancelable(false)
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.wifi_password_dialog, null)
        builder!!.customView(view, false)
        // Only the exact value "wifi" gives the WiFi hint; any other value of s gives the hotspot
        // hint.
        if (s == "wifi") view.findViewById<EditText>(R.id.dialogWiFiNameEt).hint =
            "Enter WiFi Name"
        else view.findViewById<EditText>(R.id.dialogWiFiNameEt).hint = "Enter Hotspot Name"
        // A non-empty ssid is shown in the name field and locked; an empty one leaves the field
        // open for typing.
        if (ssid != "") {
            view.findViewById<EditText>(R.id.dialogWiFiNameEt).isEnabled = false
            view.findViewById<EditText>(R.id.dialogWiFiNameEt).setText(ssid)
        } else view.findViewById<EditText>(R.id.dialogWiFiNameEt).isEnabled = true
        // The listeners below are attached after show, which works because the inflated view
        // already exists and is the same view the dialog displays.
        materialDialog = builder!!.build()
        try {
            materialDialog!!.show()
        } catch (e: Exception) {
        }
        view.findViewById<Button>(R.id.dialogSendBtn).setOnClickListener {
            // A password shorter than 8 characters keeps the dialog open and shows an error:
            // "abc1234" (7) fails, "abc12345" (8) passes, which matches the WPA minimum passphrase
            // length.
            if (view.findViewById<EditText>(R.id.dialogWiFiPasswordEt).text.length < 8) {
                view.findViewById<EditText>(R.id.dialogWiFiPasswordEt).error =
                    context.getString(R.string.password_error)
            } else {
                when {
                    // Only WifiListingActivity sends; in any other context a valid password leaves
                    // the dialog open and nothing is sent.
                    context is WifiListingActivity -> {
                        // Dismisses directly instead of through dismissDialog, so materialDialog
                        // and builder keep pointing at this closed dialog.
                        materialDialog?.dismiss()
                        context.SendCredtoDevice(
                            context,
                            ipAddress,
                            view.findViewById<EditText>(R.id.dialogWiFiNameEt).text.toString(),
                            view.findViewById<EditText>(R.id.dialogWiFiPasswordEt).text.toString(),
                            type
                        )
                    }
                }
            }
        }
        // Closes the dialog and sends nothing.
        view.findViewById<Button>(R.id.dialogCancelBtn).setOnClickListener { materialDialog?.dismiss() }
        // A checked box shows the password as plain text; unchecking restores both the password
        // input type and the masking.
        view.findViewById<CheckBox>(R.id.dialogPasswordCb).setOnCheckedChangeListener { _, b ->
            view.findViewById<EditText>(R.id.dialogWiFiPasswordEt).inputType =
                if (!b) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT
            view.findViewById<EditText>(R.id.dialogWiFiPasswordEt).transformationMethod =
                if (!b) PasswordTransformationMethod.getInstance() else null
            // Puts the cursor back at the end of the text after the input type and masking change.
            view.findViewById<EditText>(R.id.dialogWiFiPasswordEt).setSelection(
                view.findViewById<EditText>(
                    R.id.dialogWiFiPasswordEt
                ).text.length
            )
        }
    }

}
