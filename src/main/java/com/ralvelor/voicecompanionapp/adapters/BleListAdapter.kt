/*
 * Feeds a RecyclerView with one card per BluetoothDevice, showing each device's name in a row
 * inflated from rv_blelist_item. The owner hands over the list through setDevices, which triggers
 * a full rebind, and registers a MyClickListener. A tap on a row's card goes through
 * WordViewHolder.onClick to that listener, together with the row position and the current list.
 */
package com.ralvelor.voicecompanionapp.adapters

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralvelor.voicecompanionapp.R

class BleListAdapter(context : Context) : RecyclerView.Adapter<BleListAdapter.WordViewHolder>() {

    var context: Context
    private var mInflater: LayoutInflater? = null
    /**
     * Held by reference, not copied, so later changes by the list's owner show up at the next
     * rebind. A null list is treated as empty.
     */
    private var mBleList: MutableList<BluetoothDevice>? = null
    private var myClickListener: BleListAdapter.MyClickListener? = null
    //constructor
    init {
        this.context = context
        mInflater = LayoutInflater.from(context)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): WordViewHolder {
        val itemView = mInflater?.inflate(R.layout.rv_blelist_item, parent,false)

        if(itemView != null)
            return WordViewHolder(itemView)
        else
            throw NullPointerException()
    }

    override fun getItemCount(): Int {
        return if(mBleList != null)
            mBleList!!.size
        else
            0
    }

    override fun onBindViewHolder(holder: WordViewHolder?, position: Int) {

        val wordItemView = holder?.wordItemView
        if(wordItemView != null)
            // BluetoothDevice.name can be null when the device has not reported a name.
            wordItemView.setText(mBleList?.get(position)?.name)
        else
            throw NullPointerException()
    }

    internal fun setDevices(devices : MutableList<BluetoothDevice>?) {
        mBleList = devices
        notifyDataSetChanged()
    }

    inner class WordViewHolder : RecyclerView.ViewHolder, View.OnClickListener {

        override fun onClick(v: View) {

            if (myClickListener != null) {
                // adapterPosition can be RecyclerView.NO_POSITION (-1) while an update is pending,
                // so a listener should check it before indexing the list it receives.
                myClickListener!!.onItemClick(adapterPosition, v, mBleList)
            }
        }

        val wordItemView :TextView
        val wordItemRvView :CardView


        constructor(itemView: View) : super(itemView) {
            wordItemView = itemView.findViewById(R.id.rvBleItem1)
            wordItemRvView = itemView.findViewById(R.id.llRvBleItem)

            wordItemRvView.setOnClickListener(this)
        }

    }

    fun setOnItemClickListener(myClickListener: BleListAdapter.MyClickListener) {
        this.myClickListener = myClickListener
    }

    interface MyClickListener {
        fun onItemClick(position: Int, v: View, mDeviceList: MutableList<BluetoothDevice>?)
    }
}
