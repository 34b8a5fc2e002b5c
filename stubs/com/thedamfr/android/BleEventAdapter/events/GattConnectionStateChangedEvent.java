// Replacement for the BleEventAdapter library (not served by any registry): a GATT connection change.
package com.thedamfr.android.BleEventAdapter.events;

import android.bluetooth.BluetoothGatt;

public class GattConnectionStateChangedEvent {
    private final BluetoothGatt mGatt;
    private final int mStatus;
    private final int mNewState;

    public GattConnectionStateChangedEvent(BluetoothGatt gatt, int status, int newState) {
        mGatt = gatt;
        mStatus = status;
        mNewState = newState;
    }

    public BluetoothGatt getmGatt() {
        return mGatt;
    }

    public int getmStatus() {
        return mStatus;
    }

    public int getmNewState() {
        return mNewState;
    }
}
