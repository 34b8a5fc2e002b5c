// Replacement for the BleEventAdapter library (not served by any registry): the one Otto bus that
// carries the BLE events.
package com.thedamfr.android.BleEventAdapter;

import com.squareup.otto.Bus;

public final class BleEventBus {
    private static final Bus INSTANCE = new Bus();

    public static Bus getInstance() {
        return INSTANCE;
    }
}
