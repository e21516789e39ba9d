/*
 * Checks the route screen for the current shift. Points and visits recorded out of order must
 * appear in time order, and a map button opens a point. An empty shift and a failed load each show
 * their own message.
 */
package com.valdavex.sales

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class RouteTest : AppTest() {
    /**
     * Top of the index-th node containing the text, used to compare row positions.
     */
    private fun top(text: String, index: Int = 0) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes()[index].boundsInRoot.top

    @Test
    fun showsThePointsAndVisitsOfTheShiftInTimeOrder() {
        val start = LocalDateTime.now().withHour(8).withMinute(0)
        backend.now = { start }
        // The shift starts at 08:00, and the records below are made in the order 08:30, 08:10,
        // 08:50, so the screen must sort them.
        val shift = call("attendance/start", JSONObject().put("vehicle", "B 1 A").put("odometer_start", 1)).getJSONObject("shift").getInt("id")
        backend.now = { start.plusMinutes(30) }
        call("tracking", JSONObject().put("lat", -6.20).put("lng", 106.90))
        backend.now = { start.plusMinutes(10) }
        visit(1, 3 to 1, shift = shift)
        backend.now = { start.plusMinutes(50) }
        visit(2, reason = "Tutup", shift = shift)
        click("Rute")
        waitFor("Warung Bu Tini")
        assertTrue(top("08:10") < top("08:30") && top("08:30") < top("08:50"))
        compose.onAllNodesWithText("Titik lokasi").fetchSemanticsNodes().single()
        // Index 1 is the middle row in time order, the 08:30 tracking point, whose coordinates the
        // intent carries.
        compose.onAllNodesWithText("Peta")[1].performClick()
        assertEquals("geo:-6.2,106.9?q=-6.2,106.9", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun saysSoWhenNothingIsRecordedAndShowsAFailure() {
        click("Rute")
        waitFor("Belum ada perjalanan yang tercatat untuk shift hari ini.")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // Closing the backend makes the next route request fail.
        backend.close()
        click("Rute")
        compose.waitUntil(WAIT) { compose.onAllNodes(hasContentDescription("Tutup pesan")).fetchSemanticsNodes().isNotEmpty() }
    }
}
