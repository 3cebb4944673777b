package com.payu.payuanalytics.analytics.utils

import android.content.SharedPreferences
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.payu.payuanalytics.analytics.manager.ContextProvider

/**
 * This class represents secured shared preferences to store data in device
 */
class EncryptedPreferences(sharedPrefName: String?) {
    /**
     * Null when no file name was given or creation threw; remove() then does nothing and
     * getString() returns "".
     */
    @JvmField
    val sharedPreferences: SharedPreferences?

    @JvmField
    val tag: String = EncryptedPreferences::class.java.simpleName

    /**
     * To remove the value stored under [key]
     *
     * @param key key of the value to remove
     */
    fun remove(key: String?) {
        try {
            val editor =
                sharedPreferences?.edit()
            editor?.remove(key)
            editor?.apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * To get the value stored under [key]; an unreadable value is removed
     *
     * @param key key of the value
     * @return [String] the stored value or an empty string
     */
    fun getString(key: String): String {
        var value = ""
        try {
            // A missing key yields "". Any throw here, including the !! on a null
            // sharedPreferences, removes the entry, so one unreadable value does not fail every
            // later read.
            value = sharedPreferences!!.getString(key, "")!!
        } catch (e: Exception) {
            remove(key)
        }
        return value
    }

    /**
     * Creates the encrypted preferences when a file name is given
     *
     * @param sharedPrefName name of the sharedpref file
     */
    init {
        var preferences: SharedPreferences? = null
        if (sharedPrefName != null) {
            val context = ContextProvider.getContext()
            try {
                val masterKey = MasterKey.Builder(context).apply {
                    setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                }.build()
                // AES256_SIV is deterministic, so a key name always encrypts to the same stored
                // key and lookups by key keep working; values use randomized AES256_GCM.
                preferences =
                    EncryptedSharedPreferences.create(
                        context,
                        sharedPrefName,
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                    )
            } catch (e: Exception) {
                // tag is declared above this init block, so it is already set here; properties and
                // init blocks run in source order.
                Log.d(tag, "getEncryptedSharedPreference Exception =" + e.message)
            }
        }
        sharedPreferences = preferences
    }
}
