/*
 * Shows the splash screen, starts crash reporting and, after 2000 ms, opens the next screen. If
 * the saved launch-info flag is true it goes to DiscoverActivity; otherwise it goes to
 * InfoActivity with the "lunch" extra. The timer is posted in onStart and removed in onStop, so
 * leaving early cancels navigation, and coming back restarts the full delay.
 */
package com.ralvelor.voicecompanionapp.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView

import com.crashlytics.android.Crashlytics
import com.ralvelor.voicecompanionapp.R
import com.ralvelor.voicecompanionapp.utility.AppConstant
import com.ralvelor.voicecompanionapp.utility.PreferencesHelper

import io.fabric.sdk.android.Fabric

class SplashActivity : AppCompatActivity() {
    private var mDelayHandler: Handler? = null
    /**
     * Set in onCreate, which always runs before onStart posts the runnable that reads it.
     */
    lateinit var preferencesHelper: PreferencesHelper
    private var mAnimation: Animation? = null
    private val SPLASH_DELAY: Long = 2000
    val mRunnable: Runnable = Runnable {

        // Skips navigation if the activity is already finishing when the delay ends.
        if (!isFinishing) {
            if (preferencesHelper.loadSavedBooleanPreferences(AppConstant.SHARED_KEY_LAUNCH_INFO_SCRREN)) {
                intent = Intent(this@SplashActivity, DiscoverActivity::class.java)
                startActivity(intent)
                overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_left)
                finish()
            }
            else {
                intent = Intent(this@SplashActivity, InfoActivity::class.java)
                // The "lunch" extra tells InfoActivity this is the first launch, so it saves the
                // flag and continues to DiscoverActivity.
                intent.putExtra("lunch", "lunch")
                startActivity(intent)
                overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_left)
                finish()
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        Fabric.with(this, Crashlytics())
        preferencesHelper = PreferencesHelper(this)
    }

    public override fun onStart() {
        super.onStart()
        val tvAppVersion = findViewById<TextView>(R.id.tvAppVersion)
        tvAppVersion.text = "Version 1.4.3"
        mAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate)
        // Created with no looper argument, so it uses the main thread's looper that onStart runs
        // on.
        mDelayHandler = Handler()
        mDelayHandler!!.postDelayed(mRunnable, SPLASH_DELAY)
    }

    public override fun onStop() {
        super.onStop()
        mDelayHandler?.removeCallbacks(mRunnable)
        // Discarded so the next onStart posts on a fresh handler, with no callback left from
        // before.
        mDelayHandler = null
    }
}
