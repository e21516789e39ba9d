/*
 * Exercises the visit history screen through the Compose test rule against the app's backend.
 * openHistory records a sale and a no-sale visit, then opens the list, and each test starts from
 * that state. The tests cover list order, expanding one visit at a time, the map intent, sharing
 * and printing an invoice, opening a return from a sale, and how a failed load is shown.
 */
package com.valdavex.sales

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HistoryTest : AppTest() {
    /**
     * Id that visit returns for the sale, kept so a test can cancel that sale in the backend after
     * the list has loaded.
     */
    private var sale = 0

    private fun openHistory() {
        sale = visit(1, 3 to 2)
        // Zero coordinates stand for a visit without a point, and the navigation test expects
        // tapping Navigasi on this visit to start nothing.
        visit(2, reason = "Pemilik tidak ada", lat = 0.0, lng = 0.0)
        click("Riwayat")
        waitFor("Warung Bu Tini")
    }

    /**
     * Vertical position of the one node showing the text; single() fails the test if the text is
     * absent or appears more than once.
     */
    private fun top(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().single().boundsInRoot.top

    @Test
    fun listsTheVisitsNewestFirst() {
        openHistory()
        // A smaller top is higher on screen, so the visit recorded later being listed above the
        // earlier one means newest first.
        assertTrue(top("Warung Bu Tini") < top("Toko Maju Jaya"))
        compose.onNodeWithText("Silaturahim").assertExists()
        compose.onNodeWithText("Rp 34.000").assertExists()
    }

    @Test
    fun selectionMovesAndClearsTheLinesOfThePreviousVisit() {
        openHistory()
        click("Toko Maju Jaya")
        waitFor("Gula Pasir 1 kg")
        compose.onNodeWithText("Keterangan: Antar sore").assertExists()
        click("Warung Bu Tini")
        waitFor("Keterangan: Pemilik tidak ada")
        // Selecting the second visit must drop the first visit's sale lines rather than show both.
        assertEquals(0, compose.onAllNodesWithText("Gula Pasir 1 kg").fetchSemanticsNodes().size)
        // Tapping the selected visit again collapses it, so its note disappears.
        compose.onNodeWithText("Warung Bu Tini").performClick()
        compose.waitUntil(WAIT) { compose.onAllNodesWithText("Keterangan: Pemilik tidak ada").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun navigationOpensThePointAndIgnoresAMissingOne() {
        openHistory()
        click("Warung Bu Tini")
        click("Navigasi")
        assertNull(shadowOf(app).nextStartedActivity)
        click("Toko Maju Jaya")
        click("Navigasi")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("geo:-6.2383,106.9756?q=-6.2383,106.9756", started.dataString)
    }

    @Test
    fun theInvoiceOpensAgainAndACancelledOneIsNotPrinted() {
        pairPrinter()
        openHistory()
        click("Toko Maju Jaya")
        click("PDF")
        compose.waitUntil(WAIT) { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
        // The sale is cancelled after the list has loaded, so the refusal shows that printing
        // checks the invoice's current state, not the list's.
        backend.cancel(sale)
        click("Cetak")
        waitFor("Invoice dibatalkan. Nota tidak dapat dicetak.")
    }

    @Test
    fun aLoadFailureShowsAndReturnOpensTheOrderInReturns() {
        openHistory()
        click("Toko Maju Jaya")
        click("Retur")
        waitFor("Pilih barang")
        compose.onNodeWithText("Gula Pasir 1 kg").assertExists()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        click("Riwayat")
        waitFor("Toko Maju Jaya")
        // With the backend closed, the detail request fails; the appearance of the message strip's
        // dismiss button is how the failure is detected.
        backend.close()
        click("Toko Maju Jaya")
        compose.waitUntil(WAIT) { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Tutup pesan")).fetchSemanticsNodes().isNotEmpty() }
    }
}
