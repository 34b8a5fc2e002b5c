/*
 * Groups app-wide constants in one singleton: key strings, UDP port and message texts, device
 * field keys, status texts, timeouts and BLE UUIDs. All members are read-only except IS_INTERNET
 * and IS_NETWORK_SCREEN_ON, which are mutable global flags shared by every caller.
 */
package com.ralvelor.voicecompanionapp.utility

public object AppConstant {


    /**
     * Lookups must match these texts exactly, including case and spaces, as in "Linking process".
     */
    val SHARED_KEY_LAUNCH_INFO_SCRREN : String = "load_screen"
    val SHARED_KEY_WIFI_LOST : String = "WiFiLost"
    val SHARED_KEY_LINKING_PROCESS : String = "Linking process"
    val SHARED_KEY_NEVER_ASK_AGAIN_LOCATION_PERMISSION : String="never_ask_again_permission_location"
    /**
     * Both flags start false and keep the last assigned value for as long as the process runs.
     */
    var IS_INTERNET :Boolean=false
    var IS_NETWORK_SCREEN_ON :Boolean=false

    // UDP Stuff

    val UDP_PORT = 8888;

    /**
     * Message texts compared or sent as plain strings, so their case matters.
     */
    val BROADCAST_MSG : String = "Hello"
    val DEVICE_CONFIRM_REQUEST_MSG : String = "ConfirmationRequest"

    // Device Related Key
    val BROADCAST_ADDRESS : String = "255.255.255.255"

    /**
     * Field keys, which must match the device's keys exactly.
     */
    val DEVICE_PRODUCT_ID : String = "productid"
    val DEVICE_DSN : String = "dsn"
    val DEVICE_CODE_CHALLENGE : String = "codechallenge"
    val DEVICE_METADATE : String = "metadata"
    val DEVICE_STATE : String = "state"
    val DEVICE_STATUS : String = "status"
    val DEVICE_AUTH_CODE : String = "AuthCode"
    val DEVICE_CLIENT_ID : String = "ClientID"
    val DEVICE_REDIRECT_URL : String = "RedirectURI"


    /**
     * Status texts mix user-visible phrases with internal step names.
     */
    val DEVICE_STATUS_LINKING : String = "Linking Account..."
    val DEVICE_STATUS_COMPLETE : String = "Complete"
    val DEVICE_STATUS_CONFIRM : String = "Confirm"
    val DEVICE_STATUS_ERROR : String = "Error occurred.Try Again..."
    val DEVICE_AMAZON_REQUEST : String = "amazon request"
    val DEVICE_AMAZON_RESPONSE : String = "amazon response"
    val DEVICE_SEND_AUTH_TO_PRODUCT : String = "sent Auth to Product"
    val DEVICE_STATUS_CONNECTION_COMPLETE : String = "connection complete"
    val DEVICE_STATUS_REGISTER_REQUEST : String = "registering request"
    val DEVICE_STATUS_REGISTER_RESPONSE : String = "registering response"
    val DEVICE_STATUS_MQTT_SUBSCRIBED : String = "mqtt subscribed"
    val DEVICE_STATUS_CONNECTION_ERROR : String = "error in connection"
    val DEVICE_STATE_CONFIRM_RESPONSE : String = "ConfirmationReply"
    val DEVICE_STATE_ALREADY_CONNECTED : String = "already connected"


    // Timeouts
    val DEVICE_SCAN_TIMEOUT : Long = 90000
    val DEVICE_SEND_CRED_TIMEOUT :Long = 30000

    /**
     * Timeout values are Long.
     */
    val DEVICE_RESPONSE_TIMEOUT :  Long = 60000

    // String constants
    val BUTTON_TEXT : String = "DONE"

    // Bluetooth connection specific
    val DEVICE_SERVICE_UUID :String = "3e9d2530-2f00-11e9-9602-a44cc81c989a"
    val DEVICE_WIFI_UUID : String = "3e9d2532-2f00-11e9-9602-a44cc81c989a"

    val BLE_SCAN_PERIOD : Long = 10000

    val NO_OF_BROADCAST : Int = 6
    /**
     * Works out to 6 * 5000 = 30000, computed as an Int and then widened. It depends on
     * NO_OF_BROADCAST, which is declared above it because object properties initialize in order.
     */
    val DEVICE_BROADCAST_TIMEOUT : Long = (NO_OF_BROADCAST * 5000).toLong()
    }
