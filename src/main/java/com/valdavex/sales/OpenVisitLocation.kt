/*
 * Opens a visit's stored coordinates in a map app through a geo: intent when invoked as a click
 * callback.
 */
package com.valdavex.sales

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import org.json.JSONObject

internal class OpenVisitLocation(
    private val visit: JSONObject,
    private val scope: LazyItemScope,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        val lat = visit.optDouble("lat")
        val lng = visit.optDouble("lng")
        // A missing coordinate reads as NaN and fails the range check; exactly 0,0 is treated as
        // unset.
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0 || lat == 0.0 && lng == 0.0) return
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng")))
        }
    }
}
