/*
 * On each broadcast, checks whether the app is in the foreground and restarts a repeating timer
 * that probes internet access. Each tick refreshes isInBackground and hands the probe to an
 * AsyncTask, which needs Wi-Fi as the active network and then tries three public hosts in turn.
 * The first HTTP 200 sets AppConstant.IS_INTERNET to true. Otherwise the lost-Wi-Fi flag is saved
 * through PreferencesHelper, and NetworkErrorActivity is started unless the app is in the
 * background or the error-screen flag is set. The context, isInBackground and prefeernce fields
 * are shared by the receiver and its inner classes, and setTimer must run before a probe can save
 * the lost flag.
 */
package com.ralvelor.voicecompanionapp.utility

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Build
import com.ralvelor.voicecompanionapp.activities.NetworkErrorActivity
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer
import java.util.TimerTask

class NetworkChangeReceiver : BroadcastReceiver() {
    private var context: Context? = null
    /**
     * Written by onReceive and again on every timer tick, and read by CheckConnection to decide
     * whether the error screen may be started.
     */
    private var isInBackground = false
    private var mTimer: Timer? = null
    /**
     * Created in setTimer; while it is null, CheckConnection skips saving the lost flag.
     */
    var prefeernce: PreferencesHelper? = null

    /**
     * The intent's action and extras are not read, so any broadcast delivered here restarts
     * polling from the beginning.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        this.context = context
        isInBackground = isAppIsInBackground(context)
        if (context != null) {
            setTimer(context)
        }
    }

    fun setTimer(context: Context) {
        // Cancelling first keeps at most one timer per receiver instance, so repeated broadcasts
        // do not stack polling tasks.
        stopTimer()
        this.context = context
        prefeernce = PreferencesHelper(context)
        // The timer runs its tasks on its own background thread; the task scheduled below fires at
        // once (delay 0) and then at a fixed rate.
        mTimer = Timer()
        // Re-check the connection every 5 seconds
        mTimer!!.scheduleAtFixedRate(CheckForConnection(), 0, 5000)
    }

    /**
     * Does nothing when no timer is running; cancel stops future ticks, but an AsyncTask probe
     * already started still runs to the end.
     */
    fun stopTimer() {
        if (mTimer != null) {
            mTimer!!.cancel()
            mTimer = null
        }
    }

    /**
     * Starts from true and clears it only if the app's package is found: on Lollipop and later, in
     * the package list of any IMPORTANCE_FOREGROUND process; on older releases, as the package of
     * the top activity of the most recent task.
     */
    private fun isAppIsInBackground(context: Context?): Boolean {
        var isInBackground = true
        val am = context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (am.runningAppProcesses != null) {
                for (runningProcess in am.runningAppProcesses) {
                    if (runningProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        for (activeProcess in runningProcess.pkgList) {
                            if (activeProcess == context?.packageName) {
                                isInBackground = false
                            }
                        }
                    }
                }
            }
        } else {
            // Asking for one task returns only the most recent one, so index 0 is the frontmost
            // task.
            val taskInfo = am.getRunningTasks(1)
            val componentInfo = taskInfo[0].topActivity
            if (componentInfo.packageName == context?.packageName) {
                isInBackground = false
            }
        }

        return isInBackground
    }

    /**
     * Returns true only for an HTTP 200 status; any other status returns false, and so does any
     * IOException, such as no route or a timeout, after its stack trace is printed.
     */
    private fun checkForGoogleLink(): Boolean {
        try {
            val url = URL("http://www.google.com")
            val urlc = url.openConnection() as HttpURLConnection
            urlc.setRequestProperty("User-Agent", "Test")
            urlc.setRequestProperty("Connection", "close")
            // With 1500 ms for the connect and 1500 ms for the read, one host can take about 3 s
            // to fail, so three failing hosts can take longer than the 5 s timer period.
            urlc.connectTimeout = 1500
            urlc.readTimeout = 1500
            urlc.connect()
            if (urlc.responseCode == HttpURLConnection.HTTP_OK) {
                return true
            } else
                return false
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Same probe as checkForGoogleLink against a second host, reached only when the first host
     * fails.
     */
    private fun checkForBaiduLink(): Boolean {
        try {
            val url = URL("https://www.baidu.com")
            val urlc = url.openConnection() as HttpURLConnection
            urlc.setRequestProperty("User-Agent", "Test")
            urlc.setRequestProperty("Connection", "close")
            urlc.connectTimeout = 1500
            urlc.readTimeout = 1500
            urlc.connect()
            if (urlc.responseCode == HttpURLConnection.HTTP_OK) {
                return true
            } else
                return false
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Third and last host in the chain; if it also fails, the connection is treated as lost.
     */
    private fun checkForAwsLink(): Boolean {
        try {
            val url = URL("https://www.amazon.com/")
            val urlc = url.openConnection() as HttpURLConnection
            urlc.setRequestProperty("User-Agent", "Test")
            urlc.setRequestProperty("Connection", "close")
            urlc.connectTimeout = 1500
            urlc.readTimeout = 1500
            urlc.connect()
            if (urlc.responseCode == HttpURLConnection.HTTP_OK) {
                return true
            } else
                return false
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return false
    }






    /**
     * Runs on the Timer thread at each tick. Both branches start the same probe and differ only in
     * the value they store in isInBackground.
     */
    private inner class CheckForConnection : TimerTask() {
        override fun run() {
            if (!isAppIsInBackground(context)) {
                isInBackground = false
                CheckConnection(context).execute()
            } else {
                isInBackground = true
                CheckConnection(context).execute()
            }
        }
    }

    /**
     * Keeps its own reference to the context passed in at the tick, which shadows the receiver's
     * field of the same name.
     */
    private inner class CheckConnection (context: Context?) : AsyncTask<Void, Void, Boolean>()
    {
        private val context:Context?
        init {
            this.context = context
        }

        /**
         * Checks whether Wi-Fi is connected and the internet is reachable through Google, Baidu
         * or Amazon. Otherwise the lost connection is saved and, if the app is in the foreground,
         * the network error screen is shown.
         */
        override fun doInBackground(vararg params: Void?): Boolean {
            // Only a Wi-Fi active network goes on to the HTTP probes; mobile data, or no active
            // network at all, goes straight to the lost-connection branch.
            val conMgr = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val netInfo = conMgr.getActiveNetworkInfo()
            if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                // Hosts are tried in order, and evaluation stops at the first 200: if the first
                // host answers, the other two are never contacted.
                if (checkForGoogleLink()) {
                    AppConstant.IS_INTERNET = true
                    return true
                } else if (checkForBaiduLink()) {
                    AppConstant.IS_INTERNET = true
                    return true
                } else if (checkForAwsLink()) {
                    AppConstant.IS_INTERNET = true
                    return true
                }
                else {
                    if (prefeernce != null) {
                        prefeernce!!.savePreferences(AppConstant.SHARED_KEY_WIFI_LOST, true)
                    }
                    AppConstant.IS_INTERNET = false
                    // When IS_NETWORK_SCREEN_ON is set, the activity is not started again on each
                    // 5-second tick.
                    if (!AppConstant.IS_NETWORK_SCREEN_ON) {
                        if (!isInBackground) {
                            if (context != null) {
                                context.startActivity(Intent(context, NetworkErrorActivity::class.java))
                            }
                        }
                    }
                    return false
                }
            } else {
                // Same outcome as when all three hosts fail, with the two screen checks combined
                // into one condition.
                if (prefeernce != null) {
                    prefeernce!!.savePreferences(AppConstant.SHARED_KEY_WIFI_LOST, true)
                }
                AppConstant.IS_INTERNET = false
                if (!AppConstant.IS_NETWORK_SCREEN_ON && !isInBackground) {
                    if (context != null) {
                        context.startActivity(Intent(context, NetworkErrorActivity::class.java))
                    }
                }
                return false
            }
        }
    }
}
