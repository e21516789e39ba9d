/*
 * A foreground service that sends the device's location to the backend at an interval while a
 * shift is open. startTracking starts it and stopTracking (also on logout) ends it.
 */
package com.valdavex.sales

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class TrackingService : Service() {
    /**
     * Main-dispatcher scope with a SupervisorJob; it is cancelled in onDestroy, which ends the
     * send loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The running loop, replaced on each start command.
     */
    private var loop: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, which Android delivers when it recreates a START_STICKY service, gives
        // shift id 0.
        val shiftId = intent?.getIntExtra(EXTRA_SHIFT_ID, 0) ?: 0
        // Notification channels exist only from API 26; creating one with the same id again on
        // later starts is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)!!
                .createNotificationChannel(NotificationChannel(CHANNEL, "Pelacakan lokasi", NotificationManager.IMPORTANCE_LOW))
        }
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_tracking)
            .setContentTitle("DD9 Mobile")
            .setContentText("Lokasi dikirim selama shift berjalan.")
            .setOngoing(true)
            .build()
        // The service enters the foreground with its ongoing notification before any location work
        // begins.
        startForeground(NOTIFICATION_ID, notification)
        // A new start command, for example with another shift id, replaces the running loop
        // instead of adding a second one.
        loop?.cancel()
        loop = scope.launch {
            val api = DD9Api(this@TrackingService)
            // Each round takes a fix, posts it and then waits, so rounds are INTERVAL_MS apart
            // plus the time the fix and the post take.
            while (isActive) {
                // A missed fix or a failed post is skipped; the next round tries again.
                try {
                    val location = requireCurrentLocation(this@TrackingService)
                    api.post("tracking", JSONObject().put("shift_id", shiftId).put("lat", location.latitude)
                        .put("lng", location.longitude).put("accuracy", location.accuracy.toDouble()))
                } catch (_: Exception) {}
                delay(INTERVAL_MS)
            }
        }
        // START_STICKY asks Android to recreate the service after it is killed, with the null
        // intent handled above.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cancelling the scope stops the loop, so nothing more is sent after destroy.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_SHIFT_ID = "shift_id"
        private const val CHANNEL = "dd9_tracking"
        private const val NOTIFICATION_ID = 9
        /**
         * 60,000 ms is one minute between rounds.
         */
        const val INTERVAL_MS = 60_000L
    }
}
