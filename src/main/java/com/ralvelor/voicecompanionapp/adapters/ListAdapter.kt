/*
 * Feeds a RecyclerView with one card per Device, labelled with the device's mDsn and styled from
 * its mState and mDeviceStatus. onBindViewHolder turns those two strings into a card color, a
 * status label, a shown or hidden progress row with a percentage, and whether the card accepts
 * taps. The device list comes in through setDevices or the public mDeviceList field. Taps on an
 * enabled card reach the registered MyClickListener with the row position and the whole list.
 */
package com.ralvelor.voicecompanionapp.adapters

import android.content.Context
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.ralvelor.voicecompanionapp.R
import com.ralvelor.voicecompanionapp.model.Device
import com.ralvelor.voicecompanionapp.utility.AppConstant
import com.rey.material.widget.ProgressView

/**
 * Recyclerview Adapter to set device list
 */
class ListAdapter(context : Context) : RecyclerView.Adapter<ListAdapter.WordViewHolder>() {

    var context: Context
    private var mInflater: LayoutInflater? = null
    /**
     * This field is public and held by reference, so outside code can replace or change it. Only
     * setDevices also calls notifyDataSetChanged, so other changes stay unseen until a rebind.
     */
    var mDeviceList: MutableList<Device>? = null
    private var myClickListener: MyClickListener? = null
    //constructor
    init {
        this.context = context
        mInflater = LayoutInflater.from(context)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): WordViewHolder {
        val itemView = mInflater?.inflate(R.layout.rvlist_item, parent,false)

        if(itemView != null)
            return WordViewHolder(itemView)
        else
            throw NullPointerException()
    }

    override fun getItemCount(): Int {
        return if (mDeviceList != null)
            mDeviceList!!.size
        else
            0
    }

    /**
     * Holders are recycled, so each branch below sets the card color, status visibility, progress
     * visibility and enabled flag again. Values left over from an earlier row must not carry into
     * this one.
     */
    override fun onBindViewHolder(holder: WordViewHolder?, position: Int) {

        val wordItemView = holder?.wordItemView
        if(wordItemView != null) {
            wordItemView?.setText(mDeviceList?.get(position)?.mDsn)
            val deviceState: String? = mDeviceList?.get(position)?.mState
            // The connected state is checked before mDeviceStatus, so a connected device shows as
            // complete whatever its status string holds.
            if (deviceState == AppConstant.DEVICE_STATE_ALREADY_CONNECTED) {
                holder?.wordItemRvView?.setCardBackgroundColor(context.getColor(R.color.nxpYellow))
                holder?.wordItemStatus?.visibility=View.VISIBLE
                holder?.wordItemStatus?.text=AppConstant.DEVICE_STATUS_COMPLETE
                holder?.wordItemProgressView?.visibility=View.GONE
                // A disabled card does not dispatch clicks, so finished devices cannot be picked
                // again.
                holder?.wordItemRvView?.isEnabled=false
            }else {
                val mDeviceStatus: String? = mDeviceList?.get(position)?.mDeviceStatus
                if (mDeviceStatus == AppConstant.DEVICE_STATUS_CONNECTION_COMPLETE) {
                    holder?.wordItemRvView?.setCardBackgroundColor(context.getColor(R.color.nxpYellow))
                    holder?.wordItemStatus?.visibility=View.VISIBLE
                    holder?.wordItemStatus?.text=AppConstant.DEVICE_STATUS_COMPLETE
                    holder?.wordItemProgressView?.visibility=View.GONE
                    holder?.wordItemRvView?.isEnabled=false
                }
                else if (mDeviceStatus == "") {
                    if (deviceState == AppConstant.DEVICE_STATE_CONFIRM_RESPONSE) {
                        holder?.wordItemRvView?.setCardBackgroundColor(context.getColor(R.color.nxpGreen))
                        holder?.wordItemStatus?.visibility = View.VISIBLE
                        holder?.wordItemStatus?.text = AppConstant.DEVICE_STATUS_CONFIRM
                        holder?.wordItemProgressView?.visibility = View.GONE
                        holder?.wordItemRvView?.isEnabled = true
                    } else {
                        holder?.wordItemRvView?.setCardBackgroundColor(context.getColor(R.color.colorPrimary))
                        holder?.wordItemStatus?.visibility = View.INVISIBLE
                        holder?.wordItemProgressView?.visibility = View.GONE
                        holder?.wordItemRvView?.isEnabled = true
                    }
                } else {
                    holder?.wordItemRvView?.setCardBackgroundColor(context.getColor(R.color.colorPrimary))
                    holder?.wordItemStatus?.visibility = View.VISIBLE
                    holder?.wordItemProgressView?.visibility = View.VISIBLE
                    holder?.wordItemStatus?.text = AppConstant.DEVICE_STATUS_LINKING
                    holder?.wordItemRvView?.isEnabled=false
                    if (mDeviceStatus == AppConstant.DEVICE_AMAZON_REQUEST) {
                        // The value passed is a fraction, 30f / 100 = 0.3, matching the 30% label.
                        // The following steps climb to 40, 50, 60, 80 and 90.
                        holder?.wordItemProgress?.setProgress(30f / 100);
                        holder?.wordItemProgressStatus?.text = "30%"
                    } else if (mDeviceStatus == AppConstant.DEVICE_AMAZON_RESPONSE) {
                        holder?.wordItemProgress?.setProgress(40f / 100);
                        holder?.wordItemProgressStatus?.text = "40%"
                    } else if (mDeviceStatus == AppConstant.DEVICE_SEND_AUTH_TO_PRODUCT) {
                        holder?.wordItemProgress?.setProgress(50f / 100);
                        holder?.wordItemProgressStatus?.text = "50%"
                    } else if (mDeviceStatus == AppConstant.DEVICE_STATUS_MQTT_SUBSCRIBED) {
                        holder?.wordItemProgress?.setProgress(60f / 100);
                        holder?.wordItemProgressStatus?.text = "60%"
                    } else if (mDeviceStatus == AppConstant.DEVICE_STATUS_REGISTER_REQUEST) {
                        holder?.wordItemProgress?.setProgress(80f / 100);
                        holder?.wordItemProgressStatus?.text = "80%"
                    } else if (mDeviceStatus == AppConstant.DEVICE_STATUS_REGISTER_RESPONSE) {
                        holder?.wordItemProgress?.setProgress(90f / 100);
                        holder?.wordItemProgressStatus?.text = "90%"
                    } else {
                        holder?.wordItemProgressView?.visibility = View.GONE
                        holder?.wordItemStatus?.text = AppConstant.DEVICE_STATUS_ERROR
                        holder?.wordItemRvView?.setCardBackgroundColor(context.getColor(R.color.colorPrimary))
                        holder?.wordItemRvView?.isEnabled = true
                    }
                }
            }
        }
        else
            throw NullPointerException()
    }

    internal fun setDevices(devices : MutableList<Device>?) {
        mDeviceList = devices
        notifyDataSetChanged()
    }

    inner class WordViewHolder : RecyclerView.ViewHolder, View.OnClickListener {

        override fun onClick(v: View) {

            if (myClickListener != null) {
                // adapterPosition can be RecyclerView.NO_POSITION (-1) while an update is pending,
                // so listeners should check it before reading the list.
                myClickListener!!.onItemClick(adapterPosition, v, mDeviceList)
            }
        }

        val wordItemView :TextView
        val wordItemStatus :TextView
        val wordItemProgress :ProgressView
        val wordItemProgressStatus :TextView
        val wordItemProgressView :LinearLayout
        val wordItemRvView :CardView


        constructor(itemView: View) : super(itemView) {
            wordItemView = itemView.findViewById(R.id.rvItem1)
            wordItemStatus = itemView.findViewById(R.id.rvItemStatus)
            wordItemProgress = itemView.findViewById(R.id.rvProgress)
            wordItemProgressStatus = itemView.findViewById(R.id.rvProgressStatus)
            wordItemProgressView = itemView.findViewById(R.id.llProgress)
            wordItemRvView = itemView.findViewById(R.id.llRvItem)

            // Only the card carries the click listener, so the enabled flag set in
            // onBindViewHolder decides whether a row reacts to taps.
            wordItemRvView.setOnClickListener(this)
        }

    }

    fun setOnItemClickListener(myClickListener: MyClickListener) {
        this.myClickListener = myClickListener
    }

    /**
     * Interface to deliver item clicks from the adapter
     *
     */
    interface MyClickListener {
        /**
         * The listener receives the whole list rather than one Device, so it picks the item by
         * position itself.
         */
        fun onItemClick(position: Int, v: View, mDeviceList: MutableList<Device>?)
    }
}
