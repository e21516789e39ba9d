/*
 * The main screen's loaders and its attendance and tracking actions. Each writes the holders that
 * MainActivity owns, so every page that reads them follows.
 */
package com.valdavex.sales

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Reloads the user, today's figures and the open shift; a failure goes to error. */
suspend fun loadDashboard(
    api: DD9Api,
    user: MutableState<JSONObject?>,
    dashboard: MutableState<JSONObject?>,
    shift: MutableState<JSONObject?>,
    error: MutableState<String>
) {
    try {
        val response = api.get("dashboard")
        user.value = response.optJSONObject("user") ?: user.value
        dashboard.value = response.optJSONObject("dashboard")
        shift.value = response.optJSONObject("shift")
    } catch (e: Exception) {
        error.value = e.message ?: "Data beranda gagal dimuat."
    }
}

/** The same reload after a visit, whose failure is not shown. */
suspend fun loadVisitShift(
    api: DD9Api,
    user: MutableState<JSONObject?>,
    dashboard: MutableState<JSONObject?>,
    shift: MutableState<JSONObject?>
) = loadDashboard(api, user, dashboard, shift, mutableStateOf(""))

/**
 * Posts an attendance action ("start" or "end") with its data and the current location, then
 * refreshes the shift, user and dashboard and starts or stops tracking to match.
 */
fun postAttendance(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    api: DD9Api,
    activity: MainActivity,
    session: SecureSession,
    shift: MutableState<JSONObject?>,
    attendanceVersion: MutableIntState,
    user: MutableState<JSONObject?>,
    dashboard: MutableState<JSONObject?>,
    action: String,
    data: JSONObject
) {
    scope.launch {
        loading.value = true
        try {
            val location = requireCurrentLocation(activity)
            data.put("lat", location.latitude).put("lng", location.longitude).put("accuracy", location.accuracy.toDouble())
            val response = api.post("attendance/$action", data)
            shift.value = response.optJSONObject("shift")
            loadDashboard(api, user, dashboard, shift, error)
            session.saveUser(user.value)
            attendanceVersion.intValue++
            if (action == "start") startTracking(activity, shift.value)
            if (action == "end") stopTracking(activity)
        } catch (e: Exception) {
            error.value = e.message ?: "Absensi gagal."
        } finally {
            loading.value = false
        }
    }
}

/** Starts the foreground service that sends the device's location while the shift is open. */
fun startTracking(activity: Context, shift: JSONObject?) {
    if (shift == null) return
    ContextCompat.startForegroundService(
        activity,
        Intent(activity, TrackingService::class.java).putExtra(TrackingService.EXTRA_SHIFT_ID, shift.optInt("id"))
    )
}

fun stopTracking(activity: Context) {
    activity.stopService(Intent(activity, TrackingService::class.java))
}

fun hasFineLocation(activity: Context) =
    ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
