/*
 * Shows Wi-Fi scan results in a RecyclerView, with one card per result displaying its SSID.
 * setDevices replaces the whole list and forces a full rebind, and getItemCount reports zero until
 * a list is set. Tapping a card hands its adapter position and the current list to the registered
 * click listener, if there is one.
 */
package com.ralvelor.voicecompanionapp.adapters

import android.content.Context
import android.net.wifi.ScanResult
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralvelor.voicecompanionapp.R

class WifiListAdapter(context: Context) : RecyclerView.Adapter<WifiListAdapter.WordViewHolder>() {
    var context: Context = context
    private var mInflater: LayoutInflater? = null
    private var mWifiList: List<ScanResult>? = null
    private var myClickListener: MyClickListener? = null

    init {
        this.context = context
        mInflater = LayoutInflater.from(context)
    }

    inner class WordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val wordItemView: TextView
        val wordItemRvView: CardView
        override fun onClick(v: View) {
            if (myClickListener != null) {
                // The whole list is passed so the listener can look up the tapped entry itself.
                // adapterPosition can be RecyclerView.NO_POSITION while the holder is not bound.
                myClickListener!!.onItemClick(adapterPosition, v, mWifiList)
            }
        }

        init {
            wordItemView = itemView.findViewById(R.id.rvWifiItem1)
            wordItemRvView = itemView.findViewById(R.id.llRvWifiItem)
            // Only the card is clickable, not the full row view.
            wordItemRvView.setOnClickListener(this)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): WordViewHolder {
        val itemView = mInflater?.inflate(R.layout.rv_wifilist_item, parent, false)
        // The inflater is set in init, so it is not null here.
        return WordViewHolder(itemView!!)
    }

    override fun onBindViewHolder(holder: WordViewHolder?, position: Int) {
        holder!!.wordItemView.text = mWifiList?.get(position)?.SSID
    }

    internal fun setDevices(devices: List<ScanResult>?) {
        mWifiList = devices
        // There is no diffing, so every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return if (mWifiList != null) mWifiList!!.size else 0
    }

    fun setOnItemClickListener(myClickListener: MyClickListener) {
        this.myClickListener = myClickListener
    }

    interface MyClickListener {
        fun onItemClick(position: Int, v: View, mDeviceList: List<ScanResult>?)
    }
}
