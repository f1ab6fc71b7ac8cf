/*
 * Wraps the app's SharedPreferences file as an injectable singleton, with typed getters that
 * return fixed fallbacks and setters that commit at once. The companion holds constants and
 * mutable app-wide values kept as static in-memory state. These companion values are not stored in
 * the preferences, so they return to their initial values when the process restarts.
 */
package com.melmezo.clipboard.poptemplate.util

import android.content.Context
import android.content.SharedPreferences
import com.melmezo.clipboard.poptemplate.injection.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PreferencesHelper @Inject constructor(@ApplicationContext context : Context) {
    private lateinit var mPref:SharedPreferences
    /**
     * Created once and shared by every setter; each setter commits right away, which blocks the
     * calling thread until the write completes.
     */
    private lateinit var mPrefEditor:SharedPreferences.Editor
    companion object {
        const val PREF_FILE_NAME = "PopTemplate"
        var POPPASTE_IS_ACTIVE = false
        var isPaidUser : Boolean = false
        const val PREF_BACKUP_FILE_NAME = "poptemplate-bkp"
        const val PREF_WRITE_STORAGE_CODE = 2
        const val PREF_READ_STORAGE_CODE = 1
        const val PREF_WINDOW_OVERLAY = 1234
        var BACKUP_FILENAME = ""
        var CLIPBOARD_LIMIT = 10
        var CATEGORY_LIMIT = 1
        var NOTES_LIMIT = 10
        var TapCount = 2
        var TapText = "double tap"

        var IsVeryFirstTime = true

        const val PREF_ADMOB_APP_ID = "ADMOB_APP_ID_PLACEHOLDER"
        const val PREF_APP_SKU = "premium_poptemplate_sku"
        const val PREF_APP_PUBLIC_KEY ="APP_PUBLIC_KEY_PLACEHOLDER"


    }
/**
 * Lets holders of an injected instance reach the companion's values through it.
 */
var companion : Companion = Companion





    init {
        // Mode 0 is MODE_PRIVATE.
        mPref = context.getSharedPreferences(PREF_FILE_NAME, 0)
        mPrefEditor = mPref.edit()
    }

    fun getStringPreference(key:String): String {
        return mPref.getString(key, "")
    }

    fun getStringPreference(key: String, option: String):String?{
        return mPref.getString(key, option)
    }

    fun getIntPreference(key: String):Int{
        // A missing key yields 2.
        return mPref.getInt(key, 2)
    }

    fun getBooleanPreference(key:String): Boolean?{
        return mPref.getBoolean(key, false)
    }
    fun getBooleanPreference(key:String, def:Boolean): Boolean?{
        return mPref.getBoolean(key, def)
    }

    /**
     * A null option throws from !! before any lookup.
     */
    fun getBooleanPreference(key:String, option: Boolean?): Boolean?{
        return mPref.getBoolean(key, option!!)
    }


    fun setStringPreference(key:String, value:String){
        mPrefEditor.putString(key, value)
        mPrefEditor.commit()
    }

    fun setIntPreference(key: String, value: Int){
        mPrefEditor.putInt(key, value)
        mPrefEditor.commit()
    }

    fun setBooleanPreference(key:String, value:Boolean?){
        // A null value throws from !!, so nothing is written.
        mPrefEditor.putBoolean(key, value!!)
        mPrefEditor.commit()
    }
    fun clear(): Boolean {
        // Uses a fresh editor to remove every key, and returns whether that commit succeeded.
        return mPref.edit().clear().commit()
    }
}
