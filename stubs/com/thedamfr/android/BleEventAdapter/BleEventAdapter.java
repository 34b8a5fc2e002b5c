// Replacement for the BleEventAdapter library (not served by any registry): connects over the
// platform's BluetoothGatt and posts each GATT callback as an event on BleEventBus, on the main thread.
package com.thedamfr.android.BleEventAdapter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.thedamfr.android.BleEventAdapter.events.CharacteristicWriteEvent;
import com.thedamfr.android.BleEventAdapter.events.GattConnectionStateChangedEvent;
import com.thedamfr.android.BleEventAdapter.events.ServiceDiscoveredEvent;

public final class BleEventAdapter {
    private static final BleEventAdapter INSTANCE = new BleEventAdapter();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            post(new GattConnectionStateChangedEvent(gatt, status, newState));
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            post(new ServiceDiscoveredEvent(gatt));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            post(new CharacteristicWriteEvent(characteristic));
        }
    };

    public static BleEventAdapter getInstance() {
        return INSTANCE;
    }

    public BluetoothGatt connectDevice(Context context, BluetoothDevice device) {
        return device.connectGatt(context, false, callback);
    }

    private void post(final Object event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BleEventBus.getInstance().post(event);
            }
        });
    }
}
