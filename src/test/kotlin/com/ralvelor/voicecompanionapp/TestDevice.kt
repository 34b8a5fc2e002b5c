package com.ralvelor.voicecompanionapp

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

/**
 * Plays the voice device over loopback UDP (port 8888), points the phone's Wi-Fi at 127.0.0.1 through
 * Robolectric's shadows, and reads the app's dialogs. Real waits are for UDP packets only, bounded.
 */
object TestDevice {
    private const val LOOPBACK = 0x0100007F // 127.0.0.1 as DhcpInfo holds it
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A connected Wi-Fi network [ssid] whose address, broadcast and gateway are all 127.0.0.1. */
    fun wifiOnLoopback(ssid: String = "Home") {
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { ipAddress = LOOPBACK; gateway = LOOPBACK; netmask = -1 })
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("\"$ssid\"") })
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info)
        shadowOf(connectivity).setActiveNetworkInfo(info)
    }

    /** The device at [from] (127.0.0.x) sends [json] to the app's receiver. */
    fun reply(from: String, json: String) = DatagramSocket(InetSocketAddress(from, 0)).use {
        val bytes = json.toByteArray()
        it.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName("127.0.0.1"), 8888))
    }

    /** Waits until no receiver holds port 8888 (on the JVM a closed socket lets go once its thread has left receive). */
    fun awaitPortFree() = await("port 8888 free") { runCatching { DatagramSocket(8888).close() }.isSuccess }

    /** Runs the main looper until [condition] holds, for 5 s at most. */
    fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
            idle(20)
        }
    }

    private fun logs(tag: String): List<String> = synchronized(ShadowLog.getLogsForTag(tag)) { ShadowLog.getLogsForTag(tag).map { it.msg } }

    /** What the app's own receiver got on port 8888 (its "Response" log line). */
    fun received(): List<String> = logs("Response")

    fun receiverRunning() = logs("UdpRecieveProtocol").count { it == "UDP Server is running" }

    /** Whether the app addressed a UDP send to [address]. */
    fun sentTo(address: String) = logs("TAG").contains("BroadCast Address: $address")

    /** Reads what the app sends to [address]:8888 while no receiver of the app runs. */
    fun listen(address: String, sendsNow: () -> Unit): String = DatagramSocket(InetSocketAddress(address, 8888)).use {
        it.soTimeout = 5000
        sendsNow()
        idle(100)
        val packet = DatagramPacket(ByteArray(256), 256)
        it.receive(packet)
        String(packet.data, 0, packet.length)
    }

    fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog
    fun dialogText(): String = dialog().contentView?.text.toString()
    fun press(action: DialogAction) = dialog().getActionButton(action).performClick()

    /** The row views of a list, laid out. */
    fun rows(list: RecyclerView): List<View> {
        idle(100)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** Hands the app a Wi-Fi scan: networks as SSID to capabilities. */
    fun scanResults(vararg networks: Pair<String, String>) {
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setScanResults(networks.map { (ssid, caps) -> ScanResult().apply { SSID = ssid; capabilities = caps } })
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        idle(100)
    }
}
