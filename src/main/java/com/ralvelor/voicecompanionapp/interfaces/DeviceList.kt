/*
 * Declares a callback that receives each Device as it is added.
 */
package com.ralvelor.voicecompanionapp.interfaces

import com.ralvelor.voicecompanionapp.model.Device

public interface DeviceList {
    fun addDevice(device: Device)
}
