/*
 * Drives the report screen with visits dated by moving the backend clock. It checks the period,
 * status and store filters, a custom date range, paging of the visit list, PDF export with the
 * portal link, and the error shown on a failed load. Totals are awaited as text, so each step
 * waits for its figure before the next step runs.
 */
package com.valdavex.sales

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AndroidJUnit4::class)
class ReportTest : AppTest() {
    /**
     * Dates the visits made inside record that many days back by swapping backend.now, then sets
     * the clock back to the present for later calls.
     */
    private fun daysAgo(days: Long, record: () -> Unit) {
        backend.now = { LocalDateTime.now().minusDays(days) }
        record()
        backend.now = { LocalDateTime.now() }
    }

    private fun openReport(gross: String) {
        click("Laporan")
        waitFor(gross)
    }

    @Test
    fun periodStatusAndStoreFilterTheReport() {
        visit(1, 3 to 2)
        visit(2, reason = "Tutup")
        visit(4, 4 to 1)
        daysAgo(6) { visit(1, 1 to 1) }
        daysAgo(7) { visit(5, 2 to 1) }
        openReport("Rp 47.500")
        // The 7-day window adds the visit from six days ago (Rp 47.500 to Rp 125.500) but not the
        // one from seven days ago, which only the 30-day window adds (Rp 144.000).
        click("7 hari")
        waitFor("Rp 125.500")
        click("30 hari")
        waitFor("Rp 144.000")
        click("Silaturahim")
        // Silaturahim keeps only the no-sale visits, so the total falls to Rp 0.
        waitFor("Rp 0")
        click("Transaksi")
        waitFor("Rp 144.000")
        click("Semua toko")
        // The store filter narrows the 30-day total to that one store's sale.
        click("Grosir Sumber Rejeki")
        waitFor("Rp 13.500")
    }

    @Test
    fun aCustomRangeAppliesBothPickedDates() {
        visit(1, 3 to 2)
        daysAgo(10) { visit(1, 1 to 1) }
        openReport("Rp 34.000")
        click("Pilih tanggal")
        val day = LocalDate.now().minusDays(10)
        for (button in listOf("Dari", "Sampai")) {
            click(button, substring = true)
            val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
            // DatePickerDialog months are zero-based, hence monthValue - 1. Both ends are set to
            // the same day, which leaves today's sale out of the range.
            dialog.updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        click("Terapkan")
        waitFor("Rp 78.000")
    }

    @Test
    fun visitsComeAPageAtATime() {
        // Seven visits go to stores 1 to 6 (1 + it % 6 gives 1 through 6, then 1 again); the list
        // shows five until the next page is loaded.
        repeat(7) { visit(1 + it % 6, 3 to 1) }
        openReport("Rp 119.000")
        waitFor("Kunjungan (5)")
        // The load-more button lies below the visible rows, so the scrollable list is scrolled to
        // it first.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Muat kunjungan berikutnya"))
        click("Muat kunjungan berikutnya")
        waitFor("Kunjungan (7)")
    }

    @Test
    fun exportWritesTheReportPdfAndThePortalOpens() {
        visit(1, 3 to 2)
        openReport("Rp 34.000")
        click("Ekspor PDF")
        compose.waitUntil(WAIT) { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
        // Exactly one document must be in the cache folder, and its text must hold the title, a
        // product and the user's name.
        val pdf = File(app.cacheDir, "dd9_docs").listFiles()!!.single().readText()
        assertTrue(pdf.contains("LAPORAN PENJUALAN & KUNJUNGAN") && pdf.contains("Gula Pasir 1 kg") && pdf.contains("Budi Santoso"))
        click("Web Portal")
        assertEquals("sales-portal.example", shadowOf(app).nextStartedActivity.data?.host)
    }

    @Test
    fun aFailedLoadShowsItsError() {
        openReport("Rp 0")
        backend.close()
        click("Transaksi")
        compose.waitUntil(WAIT) { compose.onAllNodes(hasContentDescription("Tutup pesan")).fetchSemanticsNodes().isNotEmpty() }
        // The period controls stay on screen alongside the error.
        compose.onNodeWithText("Periode laporan").assertExists()
    }
}
