/*
 * Handles logout by sending a server logout request, stopping tracking, clearing the stored
 * session, then resetting all shared Compose state to its logged-out defaults.
 */
package com.valdavex.sales

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun dd9RootLogout(
  api: DD9Api,
  activity: MainActivity,
  sessions: SecureSession,
  loggedIn: MutableState<Boolean>,
  user: MutableState<JSONObject?>,
  dashboard: MutableState<JSONObject?>,
  shift: MutableState<JSONObject?>,
  loading: MutableState<Boolean>,
  tab: MutableState<String>
) {
  // A failed logout request is ignored; the local session is cleared either way.
  try { api.post("auth/logout") } catch (_: Exception) {}
  stopTracking(activity)
  sessions.clear()
  loggedIn.value = false
  user.value = null
  dashboard.value = null
  shift.value = null
  loading.value = false
  // Resetting the tab means a later login does not reopen the tab that was active at logout.
  tab.value = "home"
}
