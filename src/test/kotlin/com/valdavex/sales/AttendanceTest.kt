/*
 * Robolectric UI tests for the attendance screen, run against the stub backend with the signed-in
 * session that AppTest stores. Most tests grant or withhold location permission, simulate a GPS
 * fix, fill the start form through Compose and then check the messages shown and the
 * TrackingService intents that Robolectric's shadow application records when a service is started
 * or stopped. No system dialog runs, so answerPermission delivers permission answers to the
 * activity by hand. The last test builds TrackingService directly and checks the point that the
 * stub backend received.
 */
package com.valdavex.sales

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(AndroidJUnit4::class)
class AttendanceTest : AppTest() {
    /**
     * Waits for the screen's heading so that later node lookups do not run before the page is
     * composed.
     */
    private fun openAttendance() {
        click("Absensi")
        waitFor("Absensi Kendaraan")
    }

    /**
     * The fields are found by their label text; click waits for the start button before pressing
     * it.
     */
    private fun fillStart(vehicle: String = "B 1234 XYZ") {
        compose.onNodeWithText("Nomor kendaraan").performTextInput(vehicle)
        compose.onNodeWithText("Kilometer awal").performTextInput("1200")
        click("Mulai shift")
    }

    /** Answers the permission dialog that the app asked for. */
    private fun answerPermission(granted: Boolean) {
        // Reads the request code and permissions from the app's latest request, so the reply
        // matches what was asked.
        val request = shadowOf(compose.activity).lastRequestedPermission
        // Grants before replying, so that any permission check the app makes on receiving the
        // result agrees with the answer.
        if (granted) grantLocation()
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Activity callbacks are run on the UI thread, as the system would deliver them.
        compose.runOnUiThread {
            // As the system does on delivering the answer, so that a later request is not refused as a second one.
            ReflectionHelpers.setField(compose.activity, "mHasCurrentPermissionsRequest", false)
            @Suppress("DEPRECATION")
            compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        }
    }

    /** The next service that take finds (one the app started or stopped), once there is one. */
    private fun nextService(take: () -> Intent?): Intent? {
        // take pulls from the shadow's queue, so each intent is returned once; waitUntil fails the
        // test if nothing arrives within WAIT.
        var service: Intent? = null
        compose.waitUntil(WAIT) { service = take(); service != null }
        return service
    }

    private fun startedService() = nextService { shadowOf(app).nextStartedService }

    @Test
    fun startWithPermissionGrantedThenEnd() {
        grantLocation(); fix()
        openAttendance()
        fillStart()
        waitFor("Shift berjalan")
        waitFor("Kendaraan B 1234 XYZ", substring = true)
        // Start of the shift must also start the tracking service.
        assertEquals(TrackingService::class.java.name, startedService()?.component?.className)
        // 1100 is below the 1200 start reading, so ending the shift must be refused with the
        // message waited for next.
        compose.onNodeWithText("Kilometer akhir").performTextInput("1100")
        click("Akhiri shift")
        waitFor("Kilometer akhir lebih kecil dari kilometer awal.")
        // The field now shows 1100 and is found by that text; typing 0 appends to it, giving
        // 11000, which is above 1200.
        compose.onNodeWithText("1100").performTextInput("0")
        click("Akhiri shift")
        // The start form's field shows again once the shift has ended.
        waitFor("Kilometer awal")
        assertEquals(TrackingService::class.java.name, nextService { shadowOf(app).nextStoppedService }?.component?.className)
    }

    @Test
    fun startWaitsForThePermissionAndGoesOnWhenGranted() {
        // The fix is set without granting permission, so starting must stop at the permission
        // request.
        fix()
        openAttendance()
        fillStart()
        answerPermission(granted = false)
        waitFor("Izin lokasi presisi diperlukan untuk absensi dan pelacakan.")
        // After a denial, pressing start again must ask again; this time the grant lets the shift
        // begin.
        click("Mulai shift")
        answerPermission(granted = true)
        waitFor("Shift berjalan")
    }

    @Test
    fun resumeTrackingAsksForTheMissingPermission() {
        grantLocation(); fix()
        openAttendance()
        fillStart()
        waitFor("Shift berjalan")
        // Takes the service start from the shift start, so the peek below only sees starts caused
        // by resuming.
        startedService()
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        click("Lanjutkan pelacakan")
        // peek does not take from the queue; nothing may start while fine location is missing.
        assertEquals(null, shadowOf(app).peekNextStartedService())
        answerPermission(granted = true)
        assertEquals(TrackingService::class.java.name, startedService()?.component?.className)
    }

    @Test
    fun staleOrInaccurateFixAndBackendRefusalAreShown() {
        grantLocation()
        openAttendance()
        // A fix 70 seconds old must be refused; the next fix, with 200 m accuracy, must be refused
        // with the same message.
        fix(ageMs = 70_000)
        fillStart()
        waitFor("GPS belum akurat. Aktifkan lokasi presisi dan coba lagi.")
        fix(accuracy = 200f)
        click("Mulai shift")
        waitFor("GPS belum akurat. Aktifkan lokasi presisi dan coba lagi.")
        fix()
        // The vehicle field now holds the typed number and is found by that text; clearing it
        // leads to the vehicle-required message.
        compose.onNodeWithText("B 1234 XYZ").performTextClearance()
        click("Mulai shift")
        waitFor("Nomor kendaraan wajib diisi.")
    }

    @Test
    fun trackingSendsTheLocationWithItsNotification() {
        grantLocation(); fix(lat = -6.25, lng = 107.0)
        // Starts a shift through the API instead of the UI, then reads its id from the dashboard
        // for the service's extra.
        call("attendance/start", JSONObject().put("vehicle", "B 1 A").put("odometer_start", 1).put("lat", 0).put("lng", 0))
        val shiftId = call("dashboard").getJSONObject("shift").getInt("id")
        val service = Robolectric.buildService(TrackingService::class.java, Intent().putExtra(TrackingService.EXTRA_SHIFT_ID, shiftId)).create().startCommand(0, 1).get()
        assertEquals(R.drawable.ic_tracking, shadowOf(service).lastForegroundNotification.smallIcon.resId)
        val deadline = System.currentTimeMillis() + WAIT
        // Idles the main looper so that posted callbacks run, and sleeps 20 ms so that other
        // threads can progress, until a point arrives or the deadline passes.
        while (backend.points.isEmpty() && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // single also asserts that exactly one point was sent.
        assertEquals(-6.25, backend.points.single().getDouble("lat"), 1e-9)
        assertTrue(call("route").getJSONArray("stops").getJSONObject(0).getString("kind") == "point")
        // The service is built by hand, so it is destroyed by hand.
        service.onDestroy()
    }
}
