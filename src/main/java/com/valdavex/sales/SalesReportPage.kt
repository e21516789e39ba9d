/*
 * The report tab: the filter card (period, status and store), the summary and figures of the
 * report, its visits a page at a time and the PDF export. Each filter change loads the report again
 * from its first page.
 */
package com.valdavex.sales

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

/** Applies a period chip: a range ending today, or for "custom" the drafts start from the current range. */
internal fun selectPeriod(
    today: LocalDate,
    period: MutableState<String>,
    end: MutableState<String>,
    start: MutableState<String>,
    draftStart: MutableState<String>,
    draftEnd: MutableState<String>,
    key: String
) {
    // The chip key is stored for every choice, including "custom".
    period.value = key
    // The day counts are one less than the period length because the range includes today. "7d"
    // gives today minus six days through today, which is seven days.
    val days = when (key) {
        "today" -> 0L
        "7d" -> 6L
        "30d" -> 29L
        "365d" -> 364L
        else -> {
            // Custom leaves start and end untouched, so the report does not reload until the range
            // is applied. The drafts begin from the range now shown.
            draftStart.value = start.value
            draftEnd.value = end.value
            return
        }
    }
    // LocalDate.toString gives the ISO yyyy-MM-dd form, which is what the report request sends and
    // what the date readers parse back.
    start.value = today.minusDays(days).toString()
    end.value = today.toString()
}

/** An ISO date as the formatter shows it; anything else is shown as it is. */
internal fun salesReportPageReadableDate(formatter: DateTimeFormatter, raw: String): String =
    runCatching { LocalDate.parse(raw).format(formatter) }.getOrDefault(raw)

/**
 * Every value goes out as a string. A store_id of "0" is the picker's "Semua toko" entry.
 */
internal fun salesReportParameters(
    start: MutableState<String>,
    end: MutableState<String>,
    status: MutableState<String>,
    storeId: MutableIntState,
    page: Int
): Map<String, String> = mapOf(
    "start" to start.value, "end" to end.value, "status" to status.value,
    "store_id" to storeId.intValue.toString(), "page" to page.toString()
)

/** The custom range: two dates picked into the drafts, applied to start and end together. */
@Composable
internal fun salesReportRangeContent(
    today: LocalDate,
    context: Context,
    draftStart: MutableState<String>,
    displayDate: DateTimeFormatter,
    draftEnd: MutableState<String>,
    start: MutableState<String>,
    end: MutableState<String>
) {
    Column(Modifier.padding(top = 9.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { pickDate(context, today, draftStart) }, modifier = Modifier.weight(1f)) {
                Text("Dari ${salesReportPageReadableDate(displayDate, draftStart.value)}")
            }
            OutlinedButton(onClick = { pickDate(context, today, draftEnd) }, modifier = Modifier.weight(1f)) {
                Text("Sampai ${salesReportPageReadableDate(displayDate, draftEnd.value)}")
            }
        }
        // Both writes happen in one click, before the next recomposition, so the report effect
        // restarts once with the new range.
        Button(
            onClick = { start.value = draftStart.value; end.value = draftEnd.value },
            enabled = draftStart.value <= draftEnd.value,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Teal)
        ) { Text("Terapkan") }
    }
}

private fun pickDate(context: Context, today: LocalDate, into: MutableState<String>) {
    // A draft that does not parse opens the picker on today.
    val shown = runCatching { LocalDate.parse(into.value) }.getOrDefault(today)
    // DatePickerDialog counts months from 0 and LocalDate from 1, hence the -1 when opening and
    // the +1 when reading the choice back.
    DatePickerDialog(context, { _, year, month, day -> into.value = LocalDate.of(year, month + 1, day).toString() }, shown.year, shown.monthValue - 1, shown.dayOfMonth).show()
}

@Composable
internal fun SalesReportPage(api: DD9Api, user: JSONObject?, onOpen: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // today is remembered, so the period chips keep using the same day while this page stays
    // composed, even past midnight.
    val today = remember { LocalDate.now() }
    val displayDate = remember { DateTimeFormatter.ofPattern("d MMM yyyy", Locale.forLanguageTag("id-ID")) }
    val period = remember { mutableStateOf("today") }
    val start = remember { mutableStateOf(today.toString()) }
    val end = remember { mutableStateOf(today.toString()) }
    val draftStart = remember { mutableStateOf(today.toString()) }
    val draftEnd = remember { mutableStateOf(today.toString()) }
    val status = remember { mutableStateOf("all") }
    val storeId = remember { mutableIntStateOf(0) }
    val storeLabel = remember { mutableStateOf("Semua toko") }
    val showStorePicker = remember { mutableStateOf(false) }
    val report = remember { mutableStateOf<JSONObject?>(null) }
    val entries = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val hasMore = remember { mutableStateOf(false) }
    // Page 1 comes from the effect below, so load-more starts at 2.
    val nextPage = remember { mutableIntStateOf(2) }
    val loadMoreBusy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // A change to any filter key cancels a load still running and starts a new one from page 1. A
    // success does not clear an earlier error.
    LaunchedEffect(start.value, end.value, status.value, storeId.intValue) {
        try {
            val response = api.get("report", salesReportParameters(start, end, status, storeId, 1))
            report.value = response
            entries.value = response.optJSONArray("visits")?.asObjects().orEmpty()
            // hasMore is true only when a "pagination" object says has_more is true. A missing
            // object counts as the last page.
            hasMore.value = response.optJSONObject("pagination")?.optBoolean("has_more") == true
            // Reset on every fresh load so load-more does not continue from a previous filter's
            // pages.
            nextPage.intValue = 2
        } catch (e: Exception) {
            error.value = e.message ?: "Laporan gagal dimuat."
        }
    }
    val stats = report.value?.optJSONObject("stats")
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (error.value.isNotBlank()) item { SalesReportErrorItem(error)(this) }
        item { SalesReportItem(today, period, end, start, draftStart, draftEnd, context, displayDate, status, showStorePicker, storeLabel)(this) }
        item { SalesReportCardItem(stats, start, end, displayDate) }
        // Missing stats show as zero visits and zero sold.
        item { with(SalesReportStatsItem(stats?.optInt("visits") ?: 0, stats?.optInt("sold") ?: 0, stats)) { Content() } }
        // A null user is replaced by an empty object so VisitReportItem always gets one.
        item { VisitReportItem(context, displayDate, user ?: JSONObject(), report, start, end) }
        item { Text("Kunjungan (${entries.value.size})", color = Navy, fontWeight = FontWeight.Bold) }
        items(entries.value, key = { it.optInt("id") }) { visit -> PageCard { VisitCardContent(visit) } }
        // The load-more row exists only while the server reports more pages.
        if (hasMore.value) item { LoadMoreItem(scope, api, loadMoreBusy, nextPage, start, end, status, storeId, entries, hasMore, error) }
    }
    if (showStorePicker.value) {
        // These holders live inside the if, so closing the picker drops them. Each opening reloads
        // the store list from the server.
        val stores = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
        LaunchedEffect(Unit) {
            try {
                stores.value = api.get("stores").optJSONArray("stores")?.asObjects().orEmpty()
            } catch (e: Exception) {
                error.value = e.message ?: "Daftar toko gagal dimuat."
            }
        }
        AlertDialog(
            onDismissRequest = { showStorePicker.value = false },
            title = { Text("Pilih toko") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // An "all stores" entry with id 0 always comes first, even when the list
                    // failed to load or is still loading.
                    for ((id, label) in listOf(0 to "Semua toko") + stores.value.map { it.optInt("id") to it.optText("name") }) {
                        Text(label, Modifier.fillMaxWidth().clickable {
                            // Changing storeId is one of the report effect's keys, so choosing a
                            // different store reloads from page 1. Choosing the current one
                            // changes nothing.
                            storeId.intValue = id
                            storeLabel.value = label
                            showStorePicker.value = false
                        }.padding(vertical = 12.dp), color = if (id == storeId.intValue) Teal else Ink, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showStorePicker.value = false }) { Text("Tutup") } }
        )
    }
}
