/*
 * Wraps the private LoginPrefe file: the login flag, mobile, device id, user id and referral code.
 * Setters save with apply, so a read right after them sees the new value. Missing strings read as
 * "" and a missing flag as false.
 */
package com.mivito.clim.helper

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps the signed-in session and what the server tells of the user.
 */
class LoginPrefe(context: Context) {

    private val pref: SharedPreferences = context.getSharedPreferences("LoginPrefe", Context.MODE_PRIVATE)

    // "" until a sign-in succeeds.
    val key_MOb: String
        get() = pref.getString("KEY_MOb", "")!!

    var KEY_Referral: String
        get() = pref.getString("KEY_Referral", "")!!
        set(value) = pref.edit().putString("KEY_Referral", value).apply()

    var KEY_UId: String
        get() = pref.getString("KEY_UId", "")!!
        set(value) = pref.edit().putString("KEY_UId", value).apply()

    fun islogin(): Boolean {
        return pref.getBoolean("IS_LOGIN", false)
    }

    fun setUserlogin(login: Boolean) {
        pref.edit().putBoolean("IS_LOGIN", login).apply()
    }

    fun setKey_MOb(mobile: String) {
        pref.edit().putString("KEY_MOb", mobile).apply()
    }

    /**
     * KEY_IMEI has a setter but no getter here, so SignInTest reads it from the file directly.
     */
    fun setKey_IMEI(imei: String) {
        pref.edit().putString("KEY_IMEI", imei).apply()
    }
}
