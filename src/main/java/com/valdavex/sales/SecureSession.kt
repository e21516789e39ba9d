/*
 * Keeps the signed-in session (the backend's token and the user it belongs to) in the app's private
 * preferences, so a restart goes straight to the main screen.
 */
package com.valdavex.sales

import android.content.Context
import org.json.JSONObject

class SecureSession(context: Context) {
    private val prefs = context.getSharedPreferences("dd9_session", Context.MODE_PRIVATE)

    fun readToken(): String? = prefs.getString("token", null)

    fun readUser(): JSONObject? = prefs.getString("user", null)?.let { JSONObject(it) }

    fun save(token: String, user: JSONObject) = prefs.edit().putString("token", token).putString("user", user.toString()).apply()

    fun saveUser(user: JSONObject?) { if (user != null) prefs.edit().putString("user", user.toString()).apply() }

    fun clear() = prefs.edit().clear().apply()
}
