/*
 * Tests the entry screens. SignInTest starts with no stored user and walks through a refused
 * sign-in and then an accepted one. SessionTest starts signed in and checks the home figures,
 * menu, profile, logout and a failed refresh. PortalTest signs in with another account, whose role
 * gets the portal screen instead. The stored token, read through SecureSession, is checked after
 * sign-in and after logout.
 */
package com.valdavex.sales

import android.content.Intent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SignInTest : AppTest(username = null) {
    @Test
    fun refusesEmptyAndWrongThenOpensTheMainScreen() {
        // Submitting with both fields empty is refused first.
        click("Masuk")
        waitFor("Nama pengguna dan kata sandi wajib diisi.")
        compose.onNodeWithText("Nama pengguna").performTextInput("sales1")
        compose.onNodeWithText("Kata sandi").performTextInput("salah")
        click("Masuk")
        waitFor("Nama pengguna atau kata sandi salah.")
        compose.onNodeWithContentDescription("Tutup pesan").performClick()
        compose.onNodeWithText("Kata sandi").performTextClearance()
        compose.onNodeWithText("Kata sandi").performTextInput("rahasia1")
        click("Masuk")
        waitFor("Halo, Budi Santoso")
        waitFor("Toko ditugaskan")
        // A successful sign-in leaves a token in the secure store.
        assertNotNull(SecureSession(app).readToken())
    }
}

@RunWith(AndroidJUnit4::class)
class SessionTest : AppTest() {
    @Test
    fun storedSessionOpensHomeWithTodaysFiguresAndMenu() {
        waitFor("Halo, Budi Santoso")
        compose.onNodeWithText("Beranda").assertExists()
        // The home figures load after the greeting, so the test waits again for one of them.
        waitFor("6")
        compose.onNodeWithContentDescription("Printer").performClick()
        waitFor("Pengaturan Printer")
        // Back presses run on the UI thread, and each one returns from a page to home.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        click("Toko")
        waitFor("Kelola Toko")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("Beranda")
    }

    @Test
    fun profileShowsTheUserAndLogoutReturnsToSignIn() {
        waitFor("Halo, Budi Santoso")
        compose.onNodeWithContentDescription("Profil").performClick()
        waitFor("Peran: Sales")
        compose.onNodeWithText("Cabang: DD9 Cabang Bekasi").assertExists()
        click("Keluar")
        waitFor("Nama pengguna")
        // Logout removes the token as well as bringing back the sign-in fields.
        assertNull(SecureSession(app).readToken())
    }

    @Test
    fun aFailedRefreshShowsInTheErrorStrip() {
        waitFor("Halo, Budi Santoso")
        backend.close()
        compose.onNodeWithContentDescription("Muat ulang").performClick()
        // The refresh fails with the backend closed, and the message strip's dismiss button is the
        // sign of the error.
        compose.waitUntil(WAIT) { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Tutup pesan")).fetchSemanticsNodes().isNotEmpty() }
    }
}

@RunWith(AndroidJUnit4::class)
class PortalTest : AppTest("admin1", "rahasia2") {
    @Test
    fun anotherRoleSeesThePortal() {
        // This role gets the portal screen rather than the sales home, and its button starts a
        // view intent for the portal host.
        waitFor("Portal Admin")
        click("Buka Portal")
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("portal.example", started.data?.host)
    }
}
