/*
 * Stores one string in its own private preferences file; a missing entry reads as "", and each
 * write uses apply, so a read right after it sees the new value.
 */
package com.mivito.clim.helper

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps the unique key that LoginActivity builds once and sends with every sign-in.
 */
class KeyPrefe(context: Context) {

    private val pref: SharedPreferences = context.getSharedPreferences("KeyPrefe", Context.MODE_PRIVATE)

    // "" until the first sign-in builds it.
    var key_UNIQ: String
        get() = pref.getString("key_UNIQ", "")!!
        set(value) = pref.edit().putString("key_UNIQ", value).apply()
}
