// Replacement for the BleEventAdapter library (not served by any registry): a characteristic write completed.
package com.thedamfr.android.BleEventAdapter.events;

import android.bluetooth.BluetoothGattCharacteristic;

public class CharacteristicWriteEvent {
    private final BluetoothGattCharacteristic mCharacteristic;

    public CharacteristicWriteEvent(BluetoothGattCharacteristic characteristic) {
        mCharacteristic = characteristic;
    }

    public BluetoothGattCharacteristic getmCharacteristic() {
        return mCharacteristic;
    }
}
