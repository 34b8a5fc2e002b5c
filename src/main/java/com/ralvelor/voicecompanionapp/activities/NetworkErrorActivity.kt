package com.ralvelor.voicecompanionapp.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button

import com.ralvelor.voicecompanionapp.R
import com.ralvelor.voicecompanionapp.utility.AppConstant
import com.ralvelor.voicecompanionapp.utility.NetworkChangeReceiver

/**
 * Blocking screen shown while there is no internet. It closes itself once AppConstant.IS_INTERNET
 * becomes true.
 */
class NetworkErrorActivity : AppCompatActivity() {
    private var handler: Handler? = null
    private val networkChangeReceiver: NetworkChangeReceiver = NetworkChangeReceiver()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_network_error)
    }

    //time task to check internet connectivity
    private val timetask: Runnable = object : Runnable {
        // Polls every 1000 ms by reposting itself until the flag turns true. It reads the flag
        // only and never checks the network itself.
        override fun run() {
            if (AppConstant.IS_INTERNET) {
                //finish network error activity because internet connectivity is achieved
                AppConstant.IS_NETWORK_SCREEN_ON = false
                finishActivity()
            } else {
                //continue the loop to check internet connectivity
                handler?.postDelayed(this, 1000)
            }
        }
    }

    /**
     * The timer, the handler and the click listener are set up again on every resume, replacing an
     * earlier polling chain, and the screen flag is raised here.
     */
    public override fun onResume() {
        super.onResume()
        networkChangeReceiver.setTimer(this@NetworkErrorActivity)
        handler?.removeCallbacks(timetask)
        handler = Handler(Looper.getMainLooper())
        handler?.postDelayed(timetask, 1000)
        AppConstant.IS_NETWORK_SCREEN_ON = true
        onClickListeners()
    }

    private fun onClickListeners() {
        val btnWifiConnection = findViewById<Button>(R.id.btn_wifi_connection)
        btnWifiConnection.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // NEW_TASK opens the system Settings app in its own task.
                startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        })
    }

    private fun finishActivity() {
        networkChangeReceiver.stopTimer()
        finish()
        AppConstant.IS_NETWORK_SCREEN_ON = false
    }

    /**
     * Back is disabled, so the screen only closes through finishActivity().
     */
    override fun onBackPressed() {}

    public override fun onDestroy() {
        // The receiver timer is stopped before super, whether the screen closes by polling or
        // otherwise.
        networkChangeReceiver.stopTimer()
        handler?.removeCallbacks(timetask)
        super.onDestroy()
    }
}
