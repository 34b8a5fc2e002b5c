/*
 * A thread that listens for UDP datagrams on one port and turns each JSON reply into a Device
 * passed to the DeviceList callback. Each datagram's keys are lower-cased and then matched against
 * five key combinations in a fixed order. The first match decides which Device fields are filled,
 * and the sender's IP address is filled in every case. setRunning(false) clears the loop flag and
 * closes the socket, which makes a blocked receive() throw and ends run().
 */
package com.ralvelor.voicecompanionapp.utility

import android.util.Log
import com.ralvelor.voicecompanionapp.interfaces.DeviceList
import com.ralvelor.voicecompanionapp.model.Device
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketException
import org.json.JSONException
import org.json.JSONObject

class UdpRecieveProtocol(udpServerPORT:Int, device: DeviceList):Thread() {
    private val TAG = "UdpRecieveProtocol"
    internal var socket:DatagramSocket?=null
    internal var serverPort:Int=udpServerPORT
    /**
     * Read by the loop on the listener thread and written by setRunning from another thread.
     */
    internal var running:Boolean=true
    internal var deviceList:DeviceList?=null

    init {
        deviceList=device
    }

    /**
     * Closing the socket is needed because the flag is checked only between datagrams, so a thread
     * blocked in receive() would otherwise keep waiting.
     */
    fun setRunning(running:Boolean){
        this.running=running
        if(socket!=null)
            socket!!.close()
    }
    override fun run() {
        try {

            // Binding fails with a SocketException if the port is already in use, which ends the
            // thread through the catch below.
            socket = DatagramSocket(serverPort)
            Log.e(TAG, "UDP Server is running")

            while(running){

                // A fresh 256-byte buffer is used for each datagram, so longer datagrams are cut
                // to 256 bytes, and the string is built from the received length only.
                val recbuf = ByteArray(256)
                val dgpacket = DatagramPacket(recbuf, recbuf.size)
                socket?.receive(dgpacket)
                val res = String(recbuf,0,dgpacket.length)
                Log.e("Response",res)

                // Copy the received object with lower-case keys; a datagram that is not a JSON
                // object is skipped
                val total=try { JSONObject(res) } catch (ex:JSONException) { continue }
                val keyset=total.names()
                val filterObject=JSONObject()
                // names() returns null for an empty object, so the loop runs zero times and the
                // empty filterObject falls through to the unexpected-response log.
                for(i in 0 until (keyset?.length() ?: 0)){
                    val key=keyset.get(i).toString().toLowerCase()
                    // Values are stored as strings. Keys that differ only in case collapse into
                    // one, and the later one in names() order wins.
                    filterObject.put(key,total.getString(keyset.get(i).toString()))
                }

                // Order matters: a message with product id, DSN and code challenge is handled here
                // even if it also carries state, status or metadata. A message with product id and
                // state but no DSN skips this branch and is handled by the next.
                if(filterObject.has(AppConstant.DEVICE_PRODUCT_ID) && filterObject.has(AppConstant.DEVICE_DSN) && filterObject.has(AppConstant.DEVICE_CODE_CHALLENGE)) {
                    val productid= filterObject.getString(AppConstant.DEVICE_PRODUCT_ID)
                    val dsn= filterObject.getString(AppConstant.DEVICE_DSN)
                    val codeChallenge= filterObject.getString(AppConstant.DEVICE_CODE_CHALLENGE)

                    // Fields a branch does not fill are passed as empty strings, and the address
                    // always comes from the packet sender, not from the JSON.
                    deviceList?.addDevice(Device(productid,dsn,codeChallenge,"",dgpacket.address.hostAddress,"",""))
                }
                else if(filterObject.has(AppConstant.DEVICE_PRODUCT_ID) && filterObject.has(AppConstant.DEVICE_STATE)) {
                    val productid= filterObject.getString(AppConstant.DEVICE_PRODUCT_ID)
                    val state= filterObject.getString(AppConstant.DEVICE_STATE)

                    deviceList?.addDevice(Device(productid,"","",state,dgpacket.address.hostAddress,"",""))
                }

                else if(filterObject.has(AppConstant.DEVICE_STATUS)){
                    val status= filterObject.getString(AppConstant.DEVICE_STATUS)
                    deviceList?.addDevice(Device("","","","",dgpacket.address.hostAddress,status,""))
                }
                else if(filterObject.has(AppConstant.DEVICE_DSN) && filterObject.has(AppConstant.DEVICE_STATE)) {
                    val dsn = filterObject.getString(AppConstant.DEVICE_DSN)
                    val state = filterObject.getString(AppConstant.DEVICE_STATE)
                    deviceList?.addDevice(Device("",dsn,"",state,dgpacket.address.hostAddress,"",""))
                }
                else if(filterObject.has(AppConstant.DEVICE_DSN) && filterObject.has(AppConstant.DEVICE_METADATE)) {
                    val dsn=filterObject.getString(AppConstant.DEVICE_DSN)
                    val metadata=filterObject.getString(AppConstant.DEVICE_METADATE)
                    deviceList?.addDevice(Device("",dsn,"","",dgpacket.address.hostAddress,"",metadata))
                }
                else{
                    Log.e("UnExpected Response",res)
                }

            }

            Log.e(TAG, "UDP Server ended")

        } catch (e: SocketException) {
            e.printStackTrace()

        } catch (e: IOException) {
            e.printStackTrace()
        } catch (ex:JSONException){
            ex.printStackTrace()
        } finally {
            // Runs whether the loop ended by the flag or by an exception, and closing a socket
            // that setRunning already closed has no further effect.
            socket?.close()
        }
    }
}
