/*
 * Sends JSON requests to one API endpoint, picking the operation with an r query parameter. get
 * and post both go through execute, which runs the blocking OkHttp call on the IO dispatcher. It
 * returns the parsed body only on a successful status with ok set to true, and raises ApiFailure
 * otherwise.
 */
package com.valdavex.sales

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class DD9Api(private val context: Context) {
  /**
   * The client is shared by all calls. callTimeout caps each whole call at 45 seconds, including
   * connection retries.
   */
  private val client = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .callTimeout(45, TimeUnit.SECONDS)
    .retryOnConnectionFailure(true)
    .build()

  suspend fun get(route: String, params: Map<String, String> = emptyMap()): JSONObject = execute("GET", route, null, params)
  suspend fun post(route: String, data: JSONObject = JSONObject()): JSONObject = execute("POST", route, data, emptyMap())

  private suspend fun execute(method: String, route: String, data: JSONObject?, params: Map<String, String>): JSONObject = withContext(Dispatchers.IO) {
    val urlBuilder = (System.getProperty("dd9.baseApi") ?: BuildConfig.BASE_API).toHttpUrl().newBuilder().addQueryParameter("r", route)
    // Params are appended after r, so a params key named r adds a second r value rather than
    // replacing the first.
    params.forEach { (key, value) -> urlBuilder.addQueryParameter(key, value) }
    val request = Request.Builder().url(urlBuilder.build()).header("Accept", "application/json").header("Cache-Control", "no-store")
    // A new SecureSession is built on every request, and the header is added only when a token is
    // returned.
    SecureSession(context).readToken()?.let { request.header("Authorization", "Bearer $it") }
    if (method == "POST") {
      request.post((data ?: JSONObject()).toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
    } else request.get()

    client.newCall(request.build()).execute().use { response ->
      val raw = response.body?.string() ?: ""
      // An empty or non-JSON body, such as an HTML error page, fails here with the HTTP code
      // before ok is checked.
      val json = try { JSONObject(raw) } catch (e: Exception) {
        throw ApiFailure(response.code, "Server tidak mengembalikan JSON. Periksa alamat API.")
      }
      // A successful status with ok false or absent still fails, using the server's message when
      // present.
      if (!response.isSuccessful || !json.optBoolean("ok", false)) {
        throw ApiFailure(response.code, json.optString("message", "Koneksi gagal."))
      }
      json
    }
  }
}
