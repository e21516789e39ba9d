/*
 * Exercises the store list: the details shown, editing with a required name, setting a GPS pin
 * from the current location, opening a store's point on a map, and switching a store inactive and
 * back after a confirmation. Results are checked both on screen and in the backend through
 * store(id).
 */
package com.valdavex.sales

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class StoreTest : AppTest() {
    private fun openStores() {
        click("Toko")
        waitFor("Toko Maju Jaya")
    }

    /**
     * Fetches the backend's store list and returns the entry with the given id; first() throws if
     * none matches.
     */
    private fun store(id: Int) = call("stores").getJSONArray("stores").let { all -> (0 until all.length()).map { all.getJSONObject(it) }.first { it.getInt("id") == id } }

    /**
     * The index-th node with the text, counted in list order, so index 0 belongs to the first
     * store.
     */
    private fun nth(text: String, index: Int) = compose.onAllNodesWithText(text)[index]

    @Test
    fun listsTheStoresWithTheirDetails() {
        openStores()
        compose.onNodeWithText("Toko saya (7)").assertExists()
        compose.onNodeWithText("Jl. Melati 5, Bekasi").assertExists()
        compose.onNodeWithText("081234567890").assertExists()
        // This placeholder is shown for a store without an address.
        compose.onNodeWithText("Alamat belum dicatat").assertExists()
    }

    @Test
    fun editSavesRefusesABlankNameAndCancels() {
        openStores()
        nth("Ubah Data", 0).performClick()
        waitFor("Ubah data toko")
        compose.onNodeWithText("Toko Maju Jaya").performTextClearance()
        // An empty name is refused and the dialog stays open, so the field can be filled in again.
        click("Simpan")
        waitFor("Nama toko wajib diisi.")
        compose.onNodeWithText("Nama toko").performTextInput("Toko Maju Jaya Baru")
        click("Simpan")
        // Returning to the list means the save closed the dialog, and the backend then holds the
        // new name.
        waitFor("Toko saya (7)")
        assertEquals("Toko Maju Jaya Baru", store(1).getString("name"))
        nth("Ubah Data", 1).performClick()
        click("Batal")
        compose.waitUntil(WAIT) { compose.onAllNodesWithText("Ubah data toko").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun pinTakesTheCurrentLocationOrShowsItsFailure() {
        grantLocation()
        openStores()
        click("Titik GPS")
        // Before any location fix, the pin is refused with an accuracy message.
        waitFor("GPS belum akurat. Aktifkan lokasi presisi dan coba lagi.")
        click("Batal")
        // fix supplies a location, after which the pin is accepted.
        fix(lat = -6.2001, lng = 106.9002)
        click("Titik GPS")
        waitFor("Titik GPS terisi, akurasi 8 m.")
        click("Simpan")
        // The dialog closes on save, taking its Titik GPS button with it, and the backend keeps
        // the new latitude for store 3.
        compose.waitUntil(WAIT) { compose.onAllNodesWithText("Titik GPS").fetchSemanticsNodes().isEmpty() }
        assertEquals(-6.2001, store(3).getDouble("latitude"), 1e-9)
    }

    @Test
    fun mapOpensTheStorePointAndIsOffWithoutOne() {
        openStores()
        // The third store has no point, so its map button is disabled.
        nth("Lihat Peta", 2).assertIsNotEnabled()
        nth("Lihat Peta", 0).performClick()
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("geo:-6.2383,106.9756?q=-6.2383,106.9756", started.dataString)
    }

    @Test
    fun statusChangeIsConfirmedAndGoesBothWays() {
        openStores()
        nth("Nonaktifkan", 0).performClick()
        waitFor("Nonaktifkan toko?")
        click("Ya")
        // Waits for the backend flag rather than the screen, then for the row's new label.
        compose.waitUntil(WAIT) { !store(1).getBoolean("active") }
        waitFor("Nonaktif")
        nth("Aktifkan", 0).performClick()
        waitFor("Aktifkan toko?")
        click("Ya")
        compose.waitUntil(WAIT) { store(1).getBoolean("active") }
        assertTrue(store(1).getBoolean("active"))
        nth("Nonaktifkan", 0).performClick()
        click("Batal")
        // Batal dismisses the confirmation.
        assertFalse(compose.onAllNodesWithText("Nonaktifkan toko?").fetchSemanticsNodes().isNotEmpty())
    }
}
