/*
 * An AsyncTask that sends one UDP datagram carrying the given message to the given address on
 * AppConstant.UDP_PORT. doInBackground calls broadcast on the worker thread and only prints any
 * exception, so a bad host name or a send error ends the task quietly with a null result. A new
 * socket is opened for each send with the broadcast option enabled, so broadcast addresses are
 * accepted as targets.
 */
package com.ralvelor.voicecompanionapp.utility

import android.os.AsyncTask
import android.util.Log
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

class UdpSendProtocol(msg: String, address: String) : AsyncTask<Void, Void, Void>() {
    private var socket: DatagramSocket?=null
    private var mData: String = ""
    private var mAddress:String=""
    init {
        this.mData = msg
        mAddress=address
    }

    override fun doInBackground(vararg voids: Void): Void? {
        try {

            broadcast(mData,mAddress)
        } catch (e: Exception) {
            e.printStackTrace()

        }finally {
            if(socket!=null) {
                socket?.close()
                Log.e("TAG", "socket.close()")
            }
        }
        return null
    }


    @Throws(IOException::class)
    fun broadcast(mData: String,mAddress:String) {
            Log.e("TAG", "BroadCast Address: "+mAddress)
            socket = DatagramSocket()
            // Without this option, sending to a broadcast address would fail.
            socket?.broadcast = true
            // Kotlin's toByteArray encodes in UTF-8 by default.
            val sendData = mData.toByteArray()
            val sendPacket = DatagramPacket(
                sendData, sendData.size,
                InetAddress.getByName(mAddress), AppConstant.UDP_PORT
            )
            socket?.send(sendPacket)
            if(socket!=null)
                socket!!.close()
        }



}
