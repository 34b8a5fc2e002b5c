// Replacement for the BleEventAdapter library (not served by any registry): services were discovered.
package com.thedamfr.android.BleEventAdapter.events;

import android.bluetooth.BluetoothGatt;

public class ServiceDiscoveredEvent {
    private final BluetoothGatt mGatt;

    public ServiceDiscoveredEvent(BluetoothGatt gatt) {
        mGatt = gatt;
    }

    public BluetoothGatt getmGatt() {
        return mGatt;
    }
}
