/*
 * Stand-in for the sales backend, which can't be had here. A small HTTP server on localhost with
 * the one endpoint that DD9Api calls: the route is the r query parameter, bodies are JSON with ok
 * and message, and a Bearer token from auth/login names the user. Its data is held in memory,
 * seeded from stubs/seed.json, and every answer is worked out from what it holds. start() points the
 * app at it through the dd9.baseApi system property that DD9Api reads.
 */
package com.valdavex.sales.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

class StubBackend(seedFile: File = File("stubs/seed.json")) : AutoCloseable {
    private class Refusal(val code: Int, message: String) : Exception(message)

    private val seed = JSONObject(seedFile.readText())
    private val branch = seed.getString("branch_name")
    private val users = seed.getJSONArray("users").objects()
    private val stores = seed.getJSONArray("stores").objects()
    private val products = seed.getJSONArray("products").objects()
    private val tokens = mutableMapOf<String, JSONObject>()
    private val shifts = mutableListOf<JSONObject>()
    private val visits = mutableListOf<JSONObject>()
    private val returns = mutableListOf<JSONObject>()
    private val answered = mutableMapOf<String, JSONObject>()
    /** The tracking points that the app has sent, in the order they came. */
    val points = mutableListOf<JSONObject>()
    /** The backend's clock; a test may move it to record visits on other days. */
    var now: () -> LocalDateTime = { LocalDateTime.now() }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/pos/api/") { handle(it) }
    }
    val baseUrl get() = "http://${server.address.hostString}:${server.address.port}/pos/api/"

    fun start(): StubBackend {
        server.start()
        System.setProperty("dd9.baseApi", baseUrl)
        return this
    }

    override fun close() {
        server.stop(0)
        System.clearProperty("dd9.baseApi")
    }

    /** Cancels the invoice of a sale, as the web portal does. */
    fun cancel(visitId: Int) = synchronized(this) { visits.first { it.getInt("id") == visitId }.put("is_cancelled", true) }

    private fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val text = exchange.requestBody.readBytes().decodeToString()
        val (code, answer) = try {
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            200 to synchronized(this) { route(query["r"].orEmpty(), query, body, token) }.put("ok", true)
        } catch (e: Refusal) {
            e.code to JSONObject().put("ok", false).put("message", e.message)
        } catch (e: Exception) {
            500 to JSONObject().put("ok", false).put("message", "Kesalahan server: ${e.message}")
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(r: String, query: Map<String, String>, body: JSONObject, token: String?): JSONObject {
        if (r == "auth/login") return login(body)
        val user = tokens[token] ?: throw Refusal(401, "Sesi berakhir. Silakan masuk lagi.")
        val id = user.getInt("id")
        return when (r) {
            "auth/logout" -> JSONObject().also { tokens.remove(token) }
            "dashboard" -> dashboard(user)
            "attendance/start" -> startShift(id, body)
            "attendance/end" -> endShift(id, body)
            "tracking" -> track(id, body)
            "route" -> route(id)
            "stores" -> JSONObject().put("stores", JSONArray(stores.filter { it.getInt("sales_id") == id }))
            "stores/save" -> saveStore(id, body)
            "stores/status" -> JSONObject().put("store", ownStore(id, body.optInt("id")).put("active", body.getBoolean("active")))
            "visit/stores" -> visitStores(id, query)
            "visit/products" -> JSONObject().put("products", JSONArray(products.filter { it.getInt("stock") > 0 }))
            "visit" -> answered.getOrPut(body.optString("request_id").ifBlank { UUID.randomUUID().toString() }) { recordVisit(user, body) }
            "invoice" -> invoice(user, query["visit_id"]?.toIntOrNull() ?: 0)
            "history" -> JSONObject().put("visits", JSONArray(visits.filter { it.getInt("sales_id") == id }.reversed().map(::publicVisit)))
            "returns/orders" -> JSONObject().put("orders", JSONArray(orders(id).reversed().map(::publicOrder)))
            "returns/create" -> createReturn(id, body)
            "report" -> report(id, query)
            else -> throw Refusal(404, "Rute $r tidak dikenal.")
        }
    }

    private fun login(body: JSONObject): JSONObject {
        val username = body.optString("username").trim()
        val password = body.optString("password")
        if (username.isEmpty() || password.isEmpty()) throw Refusal(422, "Nama pengguna dan kata sandi wajib diisi.")
        val user = users.firstOrNull { it.getString("username") == username && it.getString("password") == password }
            ?: throw Refusal(401, "Nama pengguna atau kata sandi salah.")
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        return JSONObject().put("token", token).put("user", publicUser(user))
    }

    private fun publicUser(user: JSONObject) = JSONObject().put("id", user.getInt("id")).put("name", user.getString("name"))
        .put("role", user.getString("role")).put("branch_name", branch)

    private fun dashboard(user: JSONObject): JSONObject {
        val id = user.getInt("id")
        val today = visits.filter { it.getInt("sales_id") == id && it.getString("date") == now().toLocalDate().toString() }
        val stats = JSONObject()
            .put("calls", today.filter { it.getString("outcome") != "Tutup" }.map { it.getInt("store_id") }.distinct().size)
            .put("sales", today.count { it.getInt("sales_order_id") != 0 })
            .put("revenue", today.sumOf { it.getDouble("total") })
        return JSONObject().put("user", publicUser(user)).put("shift", openShift(id) ?: JSONObject.NULL)
            .put("dashboard", JSONObject().put("stores", stores.count { it.getInt("sales_id") == id && it.getBoolean("active") }).put("stats", stats))
    }

    private fun startShift(salesId: Int, body: JSONObject): JSONObject {
        if (openShift(salesId) != null) throw Refusal(409, "Shift masih berjalan.")
        if (body.optString("vehicle").isBlank()) throw Refusal(422, "Nomor kendaraan wajib diisi.")
        val shift = JSONObject().put("id", shifts.size + 1).put("sales_id", salesId).put("open", true)
            .put("vehicle", body.getString("vehicle").trim().uppercase()).put("odometer_start", body.optInt("odometer_start"))
            .put("started", now().format(TIME)).put("date", now().toLocalDate().toString())
            .put("lat", body.optDouble("lat", 0.0)).put("lng", body.optDouble("lng", 0.0))
        shifts += shift
        return JSONObject().put("message", "Shift dimulai.").put("shift", shift)
    }

    private fun endShift(salesId: Int, body: JSONObject): JSONObject {
        val shift = openShift(salesId) ?: throw Refusal(409, "Tidak ada shift berjalan.")
        if (body.optInt("odometer_end") < shift.getInt("odometer_start")) throw Refusal(422, "Kilometer akhir lebih kecil dari kilometer awal.")
        shift.put("open", false).put("odometer_end", body.getInt("odometer_end")).put("ended", now().format(TIME))
        return JSONObject().put("message", "Shift selesai.").put("shift", JSONObject.NULL)
    }

    private fun track(salesId: Int, body: JSONObject): JSONObject {
        val shift = openShift(salesId) ?: throw Refusal(409, "Tidak ada shift berjalan.")
        points += JSONObject().put("shift_id", shift.getInt("id")).put("lat", body.getDouble("lat")).put("lng", body.getDouble("lng"))
            .put("accuracy", body.optDouble("accuracy", 0.0)).put("at", now().toString())
        return JSONObject()
    }

    /** The travel of the open shift, or else of the last one today: tracking points and visits in time order. */
    private fun route(salesId: Int): JSONObject {
        val shift = openShift(salesId) ?: shifts.lastOrNull { it.getInt("sales_id") == salesId && it.getString("date") == now().toLocalDate().toString() }
        val shiftId = shift?.getInt("id") ?: -1
        val stops = points.filter { it.getInt("shift_id") == shiftId }.map { JSONObject().put("kind", "point").put("at", it.getString("at")).put("lat", it.get("lat")).put("lng", it.get("lng")) } +
            visits.filter { it.getInt("shift_id") == shiftId }.map {
                JSONObject().put("kind", "visit").put("at", it.getString("at")).put("store_name", it.getString("store_name"))
                    .put("outcome", it.getString("outcome")).put("lat", it.get("lat")).put("lng", it.get("lng"))
            }
        return JSONObject().put("stops", JSONArray(stops.sortedBy { it.getString("at") }.map { it.put("time", LocalDateTime.parse(it.getString("at")).format(TIME)) }))
    }

    private fun ownStore(salesId: Int, storeId: Int) =
        stores.firstOrNull { it.getInt("id") == storeId && it.getInt("sales_id") == salesId } ?: throw Refusal(404, "Toko tidak ditemukan.")

    private fun saveStore(salesId: Int, body: JSONObject): JSONObject {
        val store = ownStore(salesId, body.optInt("id"))
        if (body.optString("name").isBlank()) throw Refusal(422, "Nama toko wajib diisi.")
        fun coordinate(key: String, limit: Double): Any = body.optString(key).trim().takeIf { it.isNotEmpty() }?.let { text ->
            text.toDoubleOrNull()?.takeIf { it in -limit..limit } ?: throw Refusal(422, "Titik GPS tidak valid.")
        } ?: JSONObject.NULL
        val latitude = coordinate("latitude", 90.0)
        val longitude = coordinate("longitude", 180.0)
        for (key in listOf("name", "address", "phone", "tier")) store.put(key, body.optString(key).trim())
        store.put("latitude", latitude).put("longitude", longitude)
        return JSONObject().put("message", "Toko tersimpan.").put("store", store)
    }

    private fun visitStores(salesId: Int, query: Map<String, String>): JSONObject {
        val q = query["q"].orEmpty().trim()
        val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val found = stores.filter { it.getInt("sales_id") == salesId && it.getBoolean("active") }
            .filter { q.isEmpty() || it.getString("name").contains(q, true) || it.getString("address").contains(q, true) }
            .map { store -> JSONObject(store.toString()).put("is_first_visit", if (visits.none { it.getInt("store_id") == store.getInt("id") }) 1 else 0) }
        return JSONObject().put("stores", JSONArray(found.drop((page - 1) * PAGE).take(PAGE)))
            .put("pagination", JSONObject().put("page", page).put("has_more", found.size > page * PAGE))
    }

    private fun recordVisit(user: JSONObject, body: JSONObject): JSONObject {
        val salesId = user.getInt("id")
        val store = ownStore(salesId, body.optInt("store_id"))
        val sale = body.optString("mode") == "sale"
        val lines = JSONArray()
        val visit = JSONObject().put("id", visits.size + 1).put("sales_id", salesId).put("store_id", store.getInt("id"))
            .put("store_name", store.getString("name")).put("shift_id", body.optInt("shift_id")).put("lat", body.optDouble("lat", 0.0))
            .put("lng", body.optDouble("lng", 0.0)).put("at", now().toString()).put("date", now().toLocalDate().toString())
            .put("visited", now().format(STAMP)).put("silaturahim", body.optBoolean("silaturahim"))
        if (sale) {
            val items = body.optJSONArray("items")?.objects().orEmpty()
            if (items.isEmpty()) throw Refusal(422, "Keranjang masih kosong.")
            val picked = items.map { item ->
                val product = products.firstOrNull { it.getInt("id") == item.optInt("product_id") } ?: throw Refusal(422, "Produk tidak dikenal.")
                val qty = item.optInt("qty")
                if (qty < 1 || qty > product.getInt("stock")) throw Refusal(422, "Stok ${product.getString("name")} tidak cukup.")
                if (item.optDouble("price", 0.0) <= 0.0) throw Refusal(422, "Harga ${product.getString("name")} belum diisi.")
                product to item
            }
            var total = 0.0
            picked.forEachIndexed { index, (product, item) ->
                val qty = item.getInt("qty")
                val price = item.getDouble("price")
                product.put("stock", product.getInt("stock") - qty)
                total += qty * price
                lines.put(JSONObject().put("id", index + 1).put("product_id", product.getInt("id")).put("code", product.getString("code"))
                    .put("name", product.getString("name")).put("unit", product.getString("unit")).put("qty", qty).put("price", price)
                    .put("subtotal", qty * price).put("price_source", item.optString("price_source")))
            }
            val orderId = visits.count { it.getInt("sales_order_id") != 0 } + 1
            visit.put("outcome", "Penjualan").put("sales_order_id", orderId).put("total", total).put("note", body.optString("note"))
                .put("number", "INV-${now().format(DateTimeFormatter.BASIC_ISO_DATE)}-${"%04d".format(orderId)}")
        } else {
            val reason = body.optString("reason")
            if (reason.isBlank()) throw Refusal(422, "Pilih alasan kunjungan.")
            if (reason == "Lainnya" && body.optString("additional").isBlank()) throw Refusal(422, "Tulis alasan lainnya.")
            visit.put("outcome", if (reason == "Tutup") "Tutup" else "Tanpa penjualan").put("sales_order_id", 0).put("total", 0.0)
                .put("note", if (reason == "Lainnya") body.getString("additional").trim() else reason)
        }
        visits += visit.put("items", lines)
        return JSONObject().put("visit_id", visit.getInt("id")).put("has_invoice", sale)
            .put("message", if (sale) "Penjualan tersimpan. Nota ${visit.getString("number")}." else "Kunjungan tersimpan.")
    }

    private fun publicVisit(visit: JSONObject) = JSONObject(visit.toString()).apply { remove("items") }

    private fun orders(salesId: Int) = visits.filter { it.getInt("sales_id") == salesId && it.getInt("sales_order_id") != 0 }

    private fun returnsOf(orderId: Int) = returns.filter { it.getInt("sales_order_id") == orderId }

    private fun publicOrder(visit: JSONObject): JSONObject {
        val orderId = visit.getInt("sales_order_id")
        val lines = visit.getJSONArray("items").objects().map { line ->
            val returned = returnsOf(orderId).filter { it.getInt("line_id") == line.getInt("id") }.sumOf { it.getInt("qty") }
            JSONObject(line.toString()).put("returned", returned).put("remaining", line.getInt("qty") - returned)
        }
        return JSONObject().put("id", orderId).put("number", visit.getString("number")).put("store_name", visit.getString("store_name"))
            .put("issued", visit.getString("visited")).put("lines", JSONArray(lines)).put("returns", JSONArray(returnsOf(orderId)))
    }

    private fun createReturn(salesId: Int, body: JSONObject): JSONObject {
        val order = orders(salesId).firstOrNull { it.getInt("sales_order_id") == body.optInt("sales_order_id") } ?: throw Refusal(404, "Nota tidak ditemukan.")
        val line = publicOrder(order).getJSONArray("lines").objects().firstOrNull { it.getInt("id") == body.optInt("line_id") }
            ?: throw Refusal(404, "Barang tidak ada pada nota ini.")
        val qty = body.optInt("qty")
        if (qty < 1 || qty > line.getInt("remaining")) throw Refusal(422, "Jumlah retur melebihi sisa yang bisa diretur (${line.getInt("remaining")} Pack).")
        if (body.optString("condition") !in listOf("damaged", "good") || body.optString("settlement") !in listOf("replace", "credit")) {
            throw Refusal(422, "Kondisi barang dan penyelesaian wajib dipilih.")
        }
        val item = JSONObject().put("id", returns.size + 1).put("sales_order_id", order.getInt("sales_order_id")).put("line_id", line.getInt("id"))
            .put("product", line.getString("name")).put("qty", qty).put("condition", body.getString("condition"))
            .put("settlement", body.getString("settlement")).put("reason", body.optString("reason").trim())
            .put("amount", qty * line.getDouble("price")).put("status", "Menunggu persetujuan")
        returns += item
        return JSONObject().put("message", "Retur RET-${item.getInt("id")} terkirim, menunggu persetujuan.").put("return", item)
    }

    private fun invoice(user: JSONObject, visitId: Int): JSONObject {
        val visit = orders(user.getInt("id")).firstOrNull { it.getInt("id") == visitId } ?: throw Refusal(404, "Nota tidak ditemukan.")
        val store = stores.first { it.getInt("id") == visit.getInt("store_id") }
        val orderReturns = returnsOf(visit.getInt("sales_order_id"))
        val invoice = JSONObject().put("number", visit.getString("number")).put("issued", visit.getString("visited"))
            .put("branch_name", branch).put("store_name", store.getString("name")).put("store_phone", store.getString("phone"))
            .put("address", store.getString("address")).put("sales_name", user.getString("name")).put("note", visit.getString("note"))
            .put("visit_id", visit.getInt("id").toString()).put("is_cancelled", visit.optBoolean("is_cancelled"))
            .put("credit", orderReturns.filter { it.getString("settlement") == "credit" }.sumOf { it.getDouble("amount") })
            .put("returns", JSONArray(orderReturns))
        return JSONObject().put("invoice", invoice).put("items", visit.getJSONArray("items"))
    }

    /** The figures, product recap and visits (a page at a time) of the visits in the range and filters. */
    private fun report(salesId: Int, query: Map<String, String>): JSONObject {
        val start = query["start"].orEmpty()
        val end = query["end"].orEmpty()
        val storeId = query["store_id"]?.toIntOrNull() ?: 0
        val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val chosen = visits.filter { it.getInt("sales_id") == salesId && it.getString("date") in start..end }
            .filter { storeId == 0 || it.getInt("store_id") == storeId }
            .filter {
                when (query["status"]) {
                    "sale" -> it.getInt("sales_order_id") != 0
                    "no_sale" -> it.getInt("sales_order_id") == 0
                    else -> true
                }
            }
        val sold = chosen.count { it.getInt("sales_order_id") != 0 }
        val unique = chosen.map { it.getInt("store_id") }.distinct().size
        val closed = chosen.filter { it.getString("outcome") == "Tutup" }
        val stats = JSONObject().put("grand", chosen.sumOf { it.getDouble("total") }).put("visits", chosen.size).put("sold", sold)
            .put("unique_stores", unique).put("closed_stores", closed.map { it.getInt("store_id") }.distinct().size)
            .put("calls", chosen.filter { it.getString("outcome") != "Tutup" }.map { it.getInt("store_id") }.distinct().size)
            .put("effective_visits", chosen.size - closed.size).put("repeat_visits", chosen.size - unique).put("without_sale", chosen.size - sold)
            .put("sales_ratio", if (chosen.isEmpty()) 0.0 else (sold * 1000.0 / chosen.size).roundToInt() / 10.0)
        val recap = chosen.flatMap { it.getJSONArray("items").objects() }.groupBy { it.getString("name") to it.getString("unit") }
            .map { (key, lines) -> JSONObject().put("name", key.first).put("unit", key.second).put("qty", lines.sumOf { it.getInt("qty") }).put("amount", lines.sumOf { it.getDouble("subtotal") }) }
        val newest = chosen.reversed()
        return JSONObject().put("stats", stats).put("products", JSONArray(recap))
            .put("visits", JSONArray(newest.drop((page - 1) * PAGE).take(PAGE).map(::publicVisit)))
            .put("pagination", JSONObject().put("page", page).put("has_more", newest.size > page * PAGE))
    }

    private fun openShift(salesId: Int) = shifts.firstOrNull { it.getInt("sales_id") == salesId && it.getBoolean("open") }

    private companion object {
        const val PAGE = 5
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
        val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }.toMutableList()
}
