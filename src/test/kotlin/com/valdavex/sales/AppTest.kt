package com.valdavex.sales

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.valdavex.sales.stub.StubBackend
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Long enough for a cold Robolectric start on a busy machine; a wait that is met returns at once. */
const val WAIT = 60_000L

/**
 * Runs MainActivity against a fresh stub backend. With a user name the session is stored first,
 * through the app's own DD9Api and SecureSession, so the activity opens on the main screen.
 */
abstract class AppTest(private val username: String? = "sales1", private val password: String = "rahasia1") {
    val app: Application = ApplicationProvider.getApplicationContext()
    val backend = StubBackend()

    @get:Rule(order = 0)
    val setup = object : ExternalResource() {
        override fun before() {
            // FileProvider keeps the roots it resolved in a static map; each test has a new data folder.
            ReflectionHelpers.getStaticField<HashMap<*, *>>(androidx.core.content.FileProvider::class.java, "sCache").clear()
            backend.start()
            if (username != null) runBlocking {
                val response = DD9Api(app).post("auth/login", JSONObject().put("username", username).put("password", password))
                SecureSession(app).save(response.getString("token"), response.getJSONObject("user"))
            }
        }
        override fun after() = backend.close()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(WAIT) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks the first node with the text, once it shows. */
    fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        compose.onAllNodes(hasText(text, substring))[0].performClick()
    }

    /** Calls the backend as the signed-in app does. */
    fun call(route: String, data: JSONObject? = null, params: Map<String, String> = emptyMap()): JSONObject = runBlocking {
        if (data == null) DD9Api(app).get(route, params) else DD9Api(app).post(route, data)
    }

    /** Collects what the app writes into a printer's stream, as the printer would read it. */
    fun drain(sink: java.io.InputStream) = java.io.ByteArrayOutputStream().also { out ->
        kotlin.concurrent.thread(isDaemon = true) { val buffer = ByteArray(4096); while (true) { val n = sink.read(buffer); if (n < 0) break; synchronized(out) { out.write(buffer, 0, n) } } }
    }

    /** A switched-on Bluetooth adapter with a paired receipt printer, whose device is returned. */
    fun pairPrinter(name: String = "RPP02 Printer"): android.bluetooth.BluetoothDevice {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = app.getSystemService(android.bluetooth.BluetoothManager::class.java)!!.adapter
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName(name)
        shadowOf(device).setBondState(android.bluetooth.BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(device))
        return device
    }

    /** Records a visit as the app sends it: a sale of (product id, qty) lines, or a reason. */
    fun visit(store: Int, vararg lines: Pair<Int, Int>, reason: String = "", lat: Double = -6.2383, lng: Double = 106.9756, shift: Int = 0): Int {
        val items = org.json.JSONArray()
        val prices = mapOf(1 to 78000, 2 to 18500, 3 to 17000, 4 to 13500)
        lines.forEach { (id, qty) -> items.put(JSONObject().put("product_id", id).put("qty", qty).put("price", prices.getValue(id))) }
        return call("visit", JSONObject().put("store_id", store).put("mode", if (lines.isEmpty()) "reason" else "sale").put("reason", reason)
            .put("note", if (lines.isEmpty()) "" else "Antar sore").put("lat", lat).put("lng", lng).put("shift_id", shift).put("items", items)).getInt("visit_id")
    }

    fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** Gives the device a GPS fix of the given age and accuracy. */
    fun fix(ageMs: Long = 0, accuracy: Float = 8f, lat: Double = -6.2383, lng: Double = 106.9756) {
        val manager = app.getSystemService(LocationManager::class.java)!!
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; this.accuracy = accuracy; time = System.currentTimeMillis() - ageMs
        })
    }
}
