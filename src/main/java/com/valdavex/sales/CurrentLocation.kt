/*
 * Gets a device location by asking the fused provider for a current high-accuracy fix, then
 * falling back to the cached last location. Both results must pass the same age and accuracy test.
 */
package com.valdavex.sales

import android.content.Context
import android.location.Location
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Returns a fresh, accurate fix from the current or last known location, or throws when neither qualifies. */
@Throws(IOException::class)
suspend fun requireCurrentLocation(context: Context): Location {
  val client = LocationServices.getFusedLocationProviderClient(context)
  val cancellation = CancellationTokenSource()
  // A task failure resumes with null instead of throwing, so errors fall through to the fallback.
  // Cancelling the coroutine also cancels the pending request through the token.
  val current = suspendCancellableCoroutine<Location?> { continuation ->
    client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cancellation.token)
      .addOnSuccessListener { if (continuation.isActive) continuation.resume(it) }
      .addOnFailureListener { if (continuation.isActive) continuation.resume(null) }
    continuation.invokeOnCancellation { cancellation.cancel() }
  }?.takeIf { System.currentTimeMillis() - it.time < 60_000 && it.accuracy < 150f }
  // A fix is accepted only if it is under 60 seconds old and its accuracy is under 150 metres. For
  // example, a 70-second-old fix is dropped.
  if (current != null) return current
  val last = suspendCancellableCoroutine<Location?> { continuation ->
    client.lastLocation
      .addOnSuccessListener { if (continuation.isActive) continuation.resume(it) }
      .addOnFailureListener { if (continuation.isActive) continuation.resume(null) }
  }?.takeIf { System.currentTimeMillis() - it.time < 60_000 && it.accuracy < 150f }
  // Throws only when both locations are missing or fail the age and accuracy test.
  return last ?: throw IOException("GPS belum akurat. Aktifkan lokasi presisi dan coba lagi.")
}
