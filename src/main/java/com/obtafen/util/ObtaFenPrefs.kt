package com.obtafen.util

import android.content.Context
import android.content.SharedPreferences

class ObtaFenPrefs(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("ObtaFen", Context.MODE_PRIVATE)
    
    /**
     * Wipes every key in the ObtaFen preferences file, not just the session keys. apply()
     * writes in the background.
     */
    fun clearAll() {
        prefs.edit().clear().apply()
    }
    
    fun getAuthToken(): String? = prefs.getString("auth_token", null)
    /**
     * Returns 0L when no doctor id has been stored.
     */
    fun getDoctorId(): Long = prefs.getLong("doctor_id", 0L)
}
