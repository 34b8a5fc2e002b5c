/*
 * Holds one device's fields as mutable, non-null strings. Each is copied from the constructor
 * argument of the same meaning in init, and no value is checked or normalized.
 */
package com.ralvelor.voicecompanionapp.model

public class Device(productID : String, dsn : String, codeChallenge : String, state : String, address : String,
                    status : String, metadata : String) {

    var mProductID : String
    var mDsn : String
    var mCodeChallenge : String
    var mState : String
    var mDeviceAddress : String
    var mDeviceStatus : String
    var mMetadata : String

    init {
        mProductID = productID
        mDsn = dsn
        mCodeChallenge = codeChallenge
        mState = state
        // The address and status parameters land in mDeviceAddress and mDeviceStatus.
        mDeviceAddress = address
        mDeviceStatus = status
        mMetadata = metadata
    }
}
