/*
 * Lists discovered devices and starts the account-linking login for the one the user taps.
 * onCreate connects the view model's device list to a RecyclerView adapter and registers a login
 * listener. A tap passes a battery-saver check and a linking-in-progress check, then either opens
 * the authorization page or shows an action dialog. The login result comes back through the inner
 * listener, which updates the device state in the view model. onResume, onDestroy and
 * onBackPressed stop or restart the view model's socket, handlers and timers.
 */
package com.ralvelor.voicecompanionapp.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.MenuItem
import android.view.View

import com.amazon.identity.auth.device.AuthError
import com.amazon.identity.auth.device.api.authorization.AuthCancellation
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult
import com.amazon.identity.auth.device.api.authorization.ScopeFactory
import com.amazon.identity.auth.device.api.workflow.RequestContext
import com.ralvelor.voicecompanionapp.R
import com.ralvelor.voicecompanionapp.adapters.ListAdapter
import com.ralvelor.voicecompanionapp.model.Device
import com.ralvelor.voicecompanionapp.utility.AppConstant
import com.ralvelor.voicecompanionapp.utility.DisplayNotifications
import com.ralvelor.voicecompanionapp.utility.NetworkChangeReceiver
import com.ralvelor.voicecompanionapp.utility.PreferencesHelper
import com.ralvelor.voicecompanionapp.viewModel.DeviceViewModel
import kotlinx.android.synthetic.main.activity_device_listing.*

import org.json.JSONObject

/**
 * Activity class to display the devices found on the network.
 */

class DeviceListingActivity : AppCompatActivity() {
    private var mDeviceViewModel: DeviceViewModel? = null
    /**
     * Its timer is started in onResume and stopped in both onDestroy and onBackPressed.
     */
    private val networkChangeReceiver = NetworkChangeReceiver()
    private var mDisplayNotifications = DisplayNotifications()
    /**
     * Created in onCreate with the listener registered before any tap, so every authorize call
     * built from it reports back to AuthorizeListenerImpl.
     */
    private var requestContext: RequestContext? = null
    /**
     * Set on a tap and read later by updateWifiCredentials; it stays null until a device in either
     * handled state is tapped.
     */
    private var currentDevice: Device? = null
    /**
     * The PKCE method name telling the authorization server the device's code challenge was
     * derived with SHA-256.
     */
    private val CODE_CHALLENGE_METHOD = "S256"
    var adapter: ListAdapter? = null
    var prefeernce: PreferencesHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_listing)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        requestContext = RequestContext.create(this)
        // Registration must come before onResume forwards to this context, or a finished login has
        // no listener to reach.
        requestContext?.registerListener(AuthorizeListenerImpl())
        prefeernce = PreferencesHelper(this)
        // The adapter must exist before onClickListener runs, because setOnItemClickListener is
        // called through a null-safe call and would otherwise be skipped without error.
        adapter = ListAdapter(this)
        rvDeviceList.adapter = adapter
        rvDeviceList.layoutManager = LinearLayoutManager(this)
        mDeviceViewModel = ViewModelProviders.of(this)[DeviceViewModel::class.java]
        // The observer is tied to this activity's lifecycle and is added before getDevice, so the
        // list produced by loadDevices reaches the adapter.
        mDeviceViewModel?.allDevices?.observe(this, object : Observer<List<Device>>{
            override fun onChanged(t: List<Device>?) {
                adapter?.setDevices(t as MutableList<Device>?)
            }
        })

        getDevice()
        onClickListener()

    }

    fun getDevice(){
        // Both calls are made on every discovery pass, here and again in onResume after a lost
        // Wi-Fi connection.
        mDeviceViewModel?.sendBroadcast(this)
        mDeviceViewModel?.loadDevices(this)
    }

    private fun onClickListener() {
        adapter?.setOnItemClickListener(object : ListAdapter.MyClickListener {
            override fun onItemClick(position: Int, v: View, mDeviceList: MutableList<Device>?) {
                val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager

                // Only when power-save mode is on and this package is not exempt from battery
                // optimization does the tap end here with a dialog; otherwise it continues.
                if (powerManager.isPowerSaveMode){
                    if (!powerManager!!.isIgnoringBatteryOptimizations(getPackageName())){
                        Log.e("TAG", "Power Save Mode On")
                        mDeviceViewModel?.displayBatterySaverDialog(this@DeviceListingActivity)
                        return
                    }
                }
                val isLinkingProcess = prefeernce?.loadSavedBooleanPreferences(AppConstant.SHARED_KEY_LINKING_PROCESS)
                // A saved linking flag blocks every tap, whatever the device state, until that
                // preference is cleared.
                if (isLinkingProcess!!){
                    mDeviceViewModel?.displayLinkingProcessDialog(this@DeviceListingActivity)
                }else {
                    if (mDeviceList?.get(position)?.mState == AppConstant.DEVICE_STATE_CONFIRM_RESPONSE) {
                        var scopeData = JSONObject()
                        var productInstanceAttributes = JSONObject()
                        // Any exception in this block, including a null field hit by a !!
                        // operator, is only logged; steps already taken, such as the state update,
                        // are not undone.
                        try {
                            currentDevice = mDeviceList!![position]

                            // A copy of the tapped device with every field kept except the state,
                            // which is set to DEVICE_AMAZON_REQUEST before the login page opens.
                            mDeviceViewModel?.updateDeviceDetails(
                                Device(
                                    mDeviceList!![position]?.mProductID!!,
                                    mDeviceList!![position]?.mDsn!!,
                                    mDeviceList!![position]?.mCodeChallenge!!,
                                    mDeviceList!![position]?.mState!!,
                                    mDeviceList!![position]?.mDeviceAddress!!,
                                    AppConstant.DEVICE_AMAZON_REQUEST,
                                    mDeviceList!![position]?.mMetadata!!
                                ),
                                this@DeviceListingActivity
                            )

                            productInstanceAttributes.put(
                                "deviceSerialNumber",
                                mDeviceList!![position]?.mDsn
                            )
                            // The finished scope data has this shape:
                            // {"productInstanceAttributes": {"deviceSerialNumber": mDsn},
                            // "productID": mProductID}.
                            scopeData.put("productInstanceAttributes", productInstanceAttributes)
                            scopeData.put("productID", mDeviceList!![position]?.mProductID)

                            // Requests an authorization code rather than a token, bound to the
                            // device's code challenge; the outcome arrives later in
                            // AuthorizeListenerImpl, not as a return value.
                            AuthorizationManager.authorize(
                                AuthorizeRequest.Builder(requestContext)
                                    .addScope(ScopeFactory.scopeNamed("alexa:all", scopeData))
                                    .forGrantType(AuthorizeRequest.GrantType.AUTHORIZATION_CODE)
                                    .withProofKeyParameters(
                                        mDeviceList!![position]?.mCodeChallenge,
                                        CODE_CHALLENGE_METHOD
                                    )
                                    .build()
                            )
                            mDeviceViewModel?.setIPAddress(mDeviceList!![position]?.mDeviceAddress!!)
                        } catch (e: Exception) {
                            Log.e("TAG", e.toString())
                        }
                    } else if (mDeviceList?.get(position)?.mState == "") {
                        currentDevice = mDeviceList!![position]
                        mDisplayNotifications.displayErrorDialog(
                            this@DeviceListingActivity,
                            getString(R.string.device_action_msg),
                            getString(R.string.update),
                            getString(R.string.onboard)
                        )
                        mDeviceViewModel?.setIPAddress(mDeviceList!![position]?.mDeviceAddress!!)
                    }
                }
            }
        })
    }


    /**
     * Function to update wifi credentials for the selected device.
     */
    fun updateWifiCredentials() {
        // This replaces the activity's own intent, so getIntent returns the new one from here on.
        this.intent = Intent(this, WifiListingActivity::class.java)
        this.intent.putExtra("action", "update_mode")
        this.intent.putExtra("ipAddress", currentDevice?.mDeviceAddress)
        startActivity(this.intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        // Finishing here means the user cannot return to this list with Back from the Wi-Fi
        // screen.
        finish()
    }


    /**
     * Function to send the confirmation request.
     */
    fun sendConfirmRequest() {
        mDeviceViewModel?.sendConfirmationRequest(this)
    }

    override fun onResume() {
        super.onResume()
        // Forwarding resume to the request context lets a login finished outside the app deliver
        // its result to the registered listener.
        requestContext?.onResume()
        networkChangeReceiver.setTimer(this)
        // After a lost Wi-Fi connection the old socket and pending handlers are dropped and
        // discovery starts again; the flag is cleared first so the next resume does not repeat
        // this.
        if (prefeernce?.loadSavedBooleanPreferences(AppConstant.SHARED_KEY_WIFI_LOST)!!) {
            mDeviceViewModel?.stopSocket()
            mDeviceViewModel?.removeHandlerSend()
            mDeviceViewModel?.removeHandlerRequest()
            prefeernce?.savePreferences(AppConstant.SHARED_KEY_WIFI_LOST,false)
            getDevice()
        }
    }
    /**
     * Receives the authorization response from the login page.
     */
    private inner class AuthorizeListenerImpl : AuthorizeListener() {
        override fun onSuccess(authorizeResult: AuthorizeResult) {
            // Only the address and the state carry data in this Device; the other fields are left
            // empty. The address is the one the view model stored at the tap, which outlives a
            // recreated screen.
            mDeviceViewModel?.updateDeviceDetails(Device("","","","",mDeviceViewModel!!.mAddress,AppConstant.DEVICE_AMAZON_RESPONSE,""),this@DeviceListingActivity)
            val authorizationCode = authorizeResult.getAuthorizationCode()
            val redirectURI = authorizeResult.getRedirectURI()
            val clientId = authorizeResult.getClientId()

            mDeviceViewModel?.sendAuthCode(
                authorizationCode,
                redirectURI,
                clientId,
                this@DeviceListingActivity
            )
        }

        /**
         * Error and cancel both build the same address-only Device, with the state set to
         * DEVICE_STATUS_CONNECTION_ERROR.
         */
        override fun onError(authError: AuthError) {
            Log.e("TAG", authError.localizedMessage)
            mDeviceViewModel?.updateDeviceDetails(Device("","","","",mDeviceViewModel!!.mAddress, AppConstant.DEVICE_STATUS_CONNECTION_ERROR,""),this@DeviceListingActivity)
        }

        override fun onCancel(authCancellation: AuthCancellation) {
            Log.e("TAG", authCancellation.toString())
            mDeviceViewModel?.updateDeviceDetails(Device("","","","",mDeviceViewModel!!.mAddress,AppConstant.DEVICE_STATUS_CONNECTION_ERROR,""),this@DeviceListingActivity)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        var id = item?.itemId
        // The toolbar's up arrow goes through onBackPressed, so it gets the same cleanup and slide
        // animation as the Back key.
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        networkChangeReceiver.stopTimer()
        // The same calls also run in onBackPressed, so after a Back press they run twice; any
        // change to these methods must allow a second call.
        mDeviceViewModel?.stopSocket()
        mDeviceViewModel?.removeHandlerSend()
        mDeviceViewModel?.stopTimer()
        mDeviceViewModel?.removeHandlerRequest()

    }

    override fun onBackPressed() {
        // super.onBackPressed already finishes the activity; the cleanup after it still runs
        // because finishing does not return early.
        super.onBackPressed()
        networkChangeReceiver.stopTimer()
        mDeviceViewModel?.stopSocket()
        mDeviceViewModel?.removeHandlerSend()
        mDeviceViewModel?.stopTimer()
        mDeviceViewModel?.removeHandlerRequest()

        finish()
        // Slides in the opposite direction to the transition used when leaving for the Wi-Fi
        // screen.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }
}
