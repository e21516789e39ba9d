/*
 * Renders the main screen body, showing either a portal notice for non-Sales roles or one Sales
 * page picked by the shared tab state. All screen state lives in MutableState holders supplied by
 * the caller. Pages switch views by writing tab, and this class reads the holders during
 * composition so changes trigger recomposition. Refresh and attendance callbacks launch loaders on
 * the supplied coroutine scope rather than doing work inside composition. Attendance actions pass
 * a location-permission gate: if fine location is missing, the request is recorded in
 * pendingResume or pendingStart before the permission launcher fires.
 */
package com.valdavex.sales

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AdminPanelSettings
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The state holders are owned by the caller. This class writes tab, error and initialReturnId
 * directly, and pendingResume and pendingStart through handleAttendance, so other readers of the
 * same holders see those writes.
 */
internal class DD9RootInnerContent(
    private val role: String,
    private val scope: CoroutineScope,
    private val api: DD9Api,
    private val activity: MainActivity,
    private val requestLocation: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val sessions: SecureSession,
    private val printer: ReceiptPrinter,
    private val error: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val tab: MutableState<String>,
    private val user: MutableState<JSONObject?>,
    private val dashboard: MutableState<JSONObject?>,
    private val shift: MutableState<JSONObject?>,
    private val attendanceVersion: MutableIntState,
    private val pendingResume: MutableState<Boolean>,
    private val pendingStart: MutableState<JSONObject?>,
    private val initialReturnId: MutableIntState
) {
    @Composable
    operator fun invoke(inner: PaddingValues) {
        // The scaffold's inner padding is applied first so the error strip, progress bar and page
        // content sit clear of the bars around them.
        Column(Modifier.padding(inner).fillMaxSize()) {
            // The strip shows only for non-blank text; dismissing it writes an empty string, which
            // hides it on the next recomposition.
            if (error.value.isNotBlank()) {
                ErrorStrip(error.value) { error.value = "" }
            }
            // The bar appears above whichever view is active. The same loading flag is also passed
            // into the attendance page.
            if (loading.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth(), color = Teal)
            }
            // Only the exact, case-sensitive role "Sales" reaches the tabbed pages, and any other
            // role ignores tab entirely. A tab value matching none of the branches below renders
            // nothing under the strips.
            if (role != "Sales") {
                Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Icon(Icons.Rounded.AdminPanelSettings, null, Modifier.size(76.dp), tint = Navy)
                    Spacer(Modifier.height(16.dp))
                    Text("Portal $role", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                    Text("Administrasi lengkap tersedia di portal web DD9.", color = Muted)
                    Spacer(Modifier.height(16.dp))
                    // The portal opens outside the app through an ACTION_VIEW intent started from
                    // the activity.
                    Button(onClick = {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/pos/")))
                    }) { Text("Buka Portal") }
                }
            } else when (tab.value) {
                "home" -> HomePage(
                    user = user.value,
                    dashboard = dashboard.value,
                    shift = shift.value,
                    onOpen = { tab.value = it },
                    onRefresh = { refreshDashboard(scope, api, user, dashboard, shift, error) }
                )
                "stores" -> StoreManagementPage(api, activity) { tab.value = it }
                "route" -> RoutesPage(api)
                "visit" -> VisitPage(api, activity, shift.value, printer) {
                    // A finished visit reloads shift and dashboard through loadVisitShift, which,
                    // unlike the home refresh, is given no error holder.
                    refreshVisit(scope, api, user, dashboard, shift)
                }
                "attendance" -> AttendancePage(
                    shift = shift.value,
                    version = attendanceVersion.intValue,
                    loading = loading.value,
                    hasLocationPermission = hasFineLocation(activity)
                ) { action, data ->
                    handleAttendance(
                        action, data, activity, requestLocation, shift, pendingResume, pendingStart, scope, loading,
                        error, api, sessions, attendanceVersion, user, dashboard
                    )
                }
                "report" -> SalesReportPage(api, user.value) { tab.value = it }
                "history" -> HistoryPage(api, printer) { salesOrderId ->
                    initialReturnId.intValue = salesOrderId
                    // The sales order id is stored before the tab switch, so SalesReturnsPage is
                    // composed with it. That page's callback later resets it to 0, so returning to
                    // the tab later starts with no preselected order.
                    tab.value = "returns"
                }
                "returns" -> SalesReturnsPage(api, initialReturnId.intValue) { initialReturnId.intValue = 0 }
                "printer" -> PrinterSettingsPage(activity, printer)
            }
        }
    }

    /**
     * Each call launches a new coroutine and nothing cancels an earlier one, so repeated refresh
     * taps can run several loads that all write the same holders.
     */
    private fun refreshDashboard(
        scope: CoroutineScope,
        api: DD9Api,
        user: MutableState<JSONObject?>,
        dashboard: MutableState<JSONObject?>,
        shift: MutableState<JSONObject?>,
        error: MutableState<String>
    ) {
        scope.launch { loadDashboard(api, user, dashboard, shift, error) }
    }

    /**
     * Like refreshDashboard, this launches without waiting, so the visit page's callback returns
     * before the shift is reloaded.
     */
    private fun refreshVisit(
        scope: CoroutineScope,
        api: DD9Api,
        user: MutableState<JSONObject?>,
        dashboard: MutableState<JSONObject?>,
        shift: MutableState<JSONObject?>
    ) {
        scope.launch { loadVisitShift(api, user, dashboard, shift) }
    }

    /**
     * Routes an attendance action by name and permission state. "tracking" never reaches
     * postAttendance. "start" posts only when fine location is already granted. Every other action
     * posts unconditionally. For example, "start" with permission granted skips the middle branch
     * and falls through to postAttendance with its data.
     */
    @Suppress("LongParameterList")
    private fun handleAttendance(
        action: String,
        data: JSONObject,
        activity: MainActivity,
        launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
        shift: MutableState<JSONObject?>,
        pendingResume: MutableState<Boolean>,
        pendingStart: MutableState<JSONObject?>,
        scope: CoroutineScope,
        loading: MutableState<Boolean>,
        error: MutableState<String>,
        api: DD9Api,
        session: SecureSession,
        attendanceVersion: MutableIntState,
        user: MutableState<JSONObject?>,
        dashboard: MutableState<JSONObject?>
    ) {
        // Without location permission, remember the request and ask for the permission first.
        if (action == "tracking") {
            // With permission present, tracking begins immediately using the current shift value,
            // without any request to the api.
            if (hasFineLocation(activity)) {
                startTracking(activity, shift.value)
            } else {
                // The flag is set before launching so it is already recorded when the permission
                // result comes back.
                pendingResume.value = true
                launcher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
            }
        } else if (action == "start" && !hasFineLocation(activity)) {
            // The whole start payload is kept, rather than a flag, because the post it belongs to
            // has not yet been sent.
            pendingStart.value = data
            launcher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        } else {
            // All remaining actions share one path, with loading, error, attendanceVersion, shift,
            // user and dashboard passed along for postAttendance to update.
            postAttendance(
                scope,
                loading,
                error,
                api,
                activity,
                session,
                shift,
                attendanceVersion,
                user,
                dashboard,
                action,
                data
            )
        }
    }
}
