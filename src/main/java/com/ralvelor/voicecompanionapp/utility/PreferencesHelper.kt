/*
 * Wraps the app's default SharedPreferences for boolean and string values stored under keys the
 * caller supplies. Writes use apply(), so the value is in memory at once and reaches disk
 * asynchronously. Reads fall back to false or an empty string when the key is missing.
 */
package com.ralvelor.voicecompanionapp.utility

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class PreferencesHelper (context: Context) {
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * To save a value into preferences
     */
    fun savePreferences(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    fun savePreferences(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    /**
     * To get it back out later
     */
    fun loadSavedBooleanPreferences(key: String): Boolean {
        // A missing key yields false, and an exception thrown while reading, such as a type
        // mismatch, is swallowed with the same result.
        var preferenceFlag =false
        try {
            preferenceFlag = preferences.getBoolean(key, false)
        }catch (ex:Exception){
        }
        return preferenceFlag
    }

    fun loadSavedStringPreferences(key: String): String {
        var preferenceFlag:String=""
        try {
            // The elvis operator turns a null stored string into an empty string, so callers never
            // receive null.
            preferenceFlag = preferences.getString(key, "") ?: ""
        }catch (ex:Exception){
            preferenceFlag = ""
        }
        return preferenceFlag
    }
}
