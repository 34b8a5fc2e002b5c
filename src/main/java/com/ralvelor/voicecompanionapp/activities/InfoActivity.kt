/*
 * Shows the info screen in one of two modes, chosen by the "lunch" extra. With the extra (first
 * launch from the splash), it records in preferences that the screen was seen, and Next opens
 * DiscoverActivity and finishes this one. Without it (opened from the menu), it shows up
 * navigation and changes the button text, and Next, up and back all simply return.
 */
package com.ralvelor.voicecompanionapp.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.Button

import com.ralvelor.voicecompanionapp.R
import com.ralvelor.voicecompanionapp.utility.AppConstant
import com.ralvelor.voicecompanionapp.utility.PreferencesHelper

class InfoActivity : AppCompatActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Without the "lunch" extra the screen was opened from the menu:
        // show up navigation and change the button text.
        val isLunch = intent.getStringExtra("lunch")
        // getStringExtra gives null when the extra is absent. Any non-null value counts as first
        // launch.
        if (isLunch == null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            val btnNext = findViewById<Button>(R.id.btnNext)
            btnNext.text = AppConstant.BUTTON_TEXT
        }
        // On first launch remember that the info screen has been shown.
        else PreferencesHelper(this@InfoActivity).savePreferences(AppConstant.SHARED_KEY_LAUNCH_INFO_SCRREN, true)
        val btnNext: Button = findViewById<Button>(R.id.btnNext)
        btnNext.setOnClickListener(object : View.OnClickListener {
            // isLunch is captured from onCreate, so the button keeps the mode chosen when the
            // screen opened.
            override fun onClick(v: View?) {
                // Opened from the menu: just go back.
                if (isLunch == null) onBackPressed()
                // First launch: continue to the discover screen.
                else {
                    intent = Intent(this@InfoActivity, DiscoverActivity::class.java)
                    startActivity(intent)
                    // Finishing here keeps back from DiscoverActivity from returning to the info
                    // screen.
                    finish()
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
            }

        })
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            // The home item is the up arrow, enabled only in menu mode, and it behaves like back.
            if (item.itemId == android.R.id.home) {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        // The reverse slide animation marks this as a backward step.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }
}
