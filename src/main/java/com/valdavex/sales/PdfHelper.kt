/*
 * Builds the app's PDF sales documents with Android's PdfDocument and hands them off, and also
 * sends the invoice as a WhatsApp text. The report path draws a landscape A4 summary page and a
 * product recap page, plus a visit detail page when visits exist. The invoice path draws portrait
 * A4 pages that break by measured height. Both save into a "dd9_docs" folder under the cache
 * directory and open the file through openOrSharePdf. The helpers rupiah, number,
 * formatInvoiceDate and the wrapping functions are shared by both paths, and each drawing routine
 * reuses a few mutable Paint objects, so every alignment change is reset right after use.
 */
package com.valdavex.sales

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.text.NumberFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Renders an operational report with branding, date range, summary metrics, product recap and
 * visit details using Android's native PdfDocument, saved to cache and opened with a chooser.
 */
object PdfHelper {

    /**
     * Formats with Indonesian grouping, where the thousands separator is a dot and the decimal
     * separator is a comma. For example 1500000.0 becomes "Rp 1.500.000". A new formatter is built
     * on every call.
     */
    private fun rupiah(amount: Double): String {
        val n = NumberFormat.getNumberInstance(Locale.forLanguageTag("id-ID"))
        return "Rp " + n.format(amount)
    }

    /**
     * Whole values go through toLong so they print without a fraction: 12.0 gives "12" and 2.5
     * gives "2,5". Non-whole values keep the default NumberFormat limit of three fraction digits.
     */
    private fun number(amount: Double): String {
        val n = NumberFormat.getNumberInstance(Locale.forLanguageTag("id-ID"))
        return if (amount % 1.0 == 0.0) n.format(amount.toLong()) else n.format(amount)
    }

    /**
     * FileProvider needs the authority to match a provider declared for this package under
     * "<packageName>.fileprovider". Otherwise getUriForFile throws IllegalArgumentException.
     */
    private fun openOrSharePdf(context: Context, file: File, title: String) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/pdf")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The read-URI grant sits on the inner VIEW intent so the app the user picks can read the
        // cached file. NEW_TASK lets this start from a non-Activity Context.
        context.startActivity(Intent.createChooser(intent, title).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }

    /**
     * Renders the report pages in a fixed order and then writes the file. Page 1 holds the KPIs
     * and the activity table, page 2 the product recap, and page 3 the visits, only if the
     * "visits" array is non-empty. Each page is finished before the next one is started, because
     * PdfDocument allows only one open page at a time. Missing JSON fields fall back to zero or to
     * a dash.
     */
    fun generateAndOpenReportPdf(
        context: Context,
        reportData: JSONObject,
        startDate: String,
        endDate: String,
        userName: String,
        branchName: String
    ) {
        val doc = PdfDocument()
        // Page sizes are passed as Int, so the page is built 841 by 595 points. Layout x positions
        // assume a 29-point margin on each side, giving a right edge of 812.
        val W = 841.89f  // A4 width in points (landscape)
        val H = 595.28f  // A4 height in points (landscape)

        // Colors
        val colNavy = Color.rgb(24, 60, 86)
        val colAccent = Color.rgb(40, 109, 164)
        val colTableHead = Color.rgb(36, 91, 128)
        val colTextDark = Color.rgb(32, 57, 79)
        val colTextMuted = Color.rgb(100, 120, 138)
        val colRowAlt = Color.rgb(243, 247, 250)
        val colTotalBg = Color.rgb(214, 230, 242)
        val colKpiBg = Color.rgb(242, 246, 250)
        val colLine = Color.rgb(220, 230, 238)

        // These two Paints are shared by every draw call below. A color, size or alignment set for
        // one element carries over until it is set again.
        val pBase = Paint().apply { isAntiAlias = true }
        val pBold = Paint().apply { isAntiAlias = true; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }

        // Logo bitmap (silently absent if resource missing)
        val logoBmp = runCatching { BitmapFactory.decodeResource(context.resources, R.drawable.dd9_brand) }.getOrNull()

        // Parse data
        val stats = reportData.optJSONObject("stats")
        // Each stat uses optX with a default, and the "?:" covers a missing "stats" object. Every
        // metric is therefore defined even when the payload is empty.
        val grand = stats?.optDouble("grand", 0.0) ?: 0.0
        val visits = stats?.optInt("visits", 0) ?: 0
        val sold = stats?.optInt("sold", 0) ?: 0
        val uniqueStores = stats?.optInt("unique_stores", 0) ?: 0
        // A missing "calls" key falls back to uniqueStores. A missing "effective_visits" falls
        // back to the raw visit count. The KPI strip and the table then show those fallbacks.
        val calls = stats?.optInt("calls", uniqueStores) ?: uniqueStores
        val closedStores = stats?.optInt("closed_stores", 0) ?: 0
        val effectiveVisits = stats?.optInt("effective_visits", visits) ?: visits
        val repeatVisits = stats?.optInt("repeat_visits", 0) ?: 0
        // Clamped at zero so that inconsistent counts (sold above visits) never show a negative
        // count.
        val notSold = maxOf(0, visits - sold)
        // Percentages guard against zero visits. For example, sold 12 of 40 visits gives 30.0,
        // shown later as "30.0 %" with Locale.US.
        val successPct = if (visits > 0) sold * 100.0 / visits else 0.0
        val repeatPct = if (visits > 0) repeatVisits * 100.0 / visits else 0.0
        // Divides by sales visits, not all visits: a grand of 3,000,000 over 12 sold gives
        // 250,000.
        val avgPerVisit = if (sold > 0) grand / sold else 0.0
        val products = reportData.optJSONArray("products") ?: JSONArray()
        val rawVisitsData = reportData.optJSONArray("visits") ?: JSONArray()
        val periodText = "$startDate s.d. $endDate"
        // Taken once, so every page header shows the same generation time.
        val nowStr = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))

        // page, cv and pageNum are vars captured by the local draw functions below. Reassigning
        // them before calling drawHeader or drawFooter is what routes drawing to the new page.
        var pageNum = 1
        var pageInfo = PdfDocument.PageInfo.Builder(W.toInt(), H.toInt(), pageNum).create()
        var page = doc.startPage(pageInfo)
        var cv = page.canvas

        // Draws onto whatever cv currently is, and reads the outer logoBmp, branchName and nowStr.
        // The right-aligned section title and timestamp end by resetting both Paints to LEFT.
        fun drawHeader(title: String) {
            val hH = 83f
            // Header background
            pBase.color = colNavy
            cv.drawRect(0f, 0f, W, hH, pBase)
            // Logo box
            val logoSq = 61f; val logoX = 29f; val logoY = 18f
            pBase.color = Color.WHITE
            cv.drawRect(logoX, logoY, logoX + logoSq, 70f, pBase)
            // The logo is scaled to the inner width of the 61-point box minus 4 points of padding
            // (53 points). Its drawn height is capped at 44 points. Without a bitmap, a bold text
            // placeholder is drawn instead.
            if (logoBmp != null) {
                val pad = 4f
                val scale = (logoSq - pad * 2) / logoBmp.width
                val dh = logoBmp.height * scale
                val dst = RectF(logoX + pad, logoY + pad, logoX + pad + (logoSq - pad * 2), logoY + pad + minOf(dh, 44f))
                cv.drawBitmap(logoBmp, null, dst, pBase)
            } else {
                pBold.color = colNavy; pBold.textSize = 14f
                cv.drawText("DD9", logoX + 13f, logoY + 30f, pBold)
            }
            // Brand and title
            pBold.color = Color.rgb(220, 234, 246); pBold.textSize = 10f
            cv.drawText((if (branchName.isBlank()) "DD9 SALES" else branchName).uppercase(), 106f, 30f, pBold)
            pBold.color = Color.WHITE; pBold.textSize = 18f
            cv.drawText("LAPORAN PENJUALAN & KUNJUNGAN", 106f, 52f, pBold)
            pBase.color = Color.rgb(217, 231, 241); pBase.textSize = 8.5f
            cv.drawText("Dokumen Laporan Penjualan Resmi", 106f, 68f, pBase)
            // Section label
            pBold.color = Color.rgb(234, 244, 251); pBold.textSize = 9f
            pBold.textAlign = Paint.Align.RIGHT
            cv.drawText(title, 806f, 35f, pBold)
            pBase.color = Color.rgb(217, 231, 241); pBase.textSize = 8f
            pBase.textAlign = Paint.Align.RIGHT
            cv.drawText(nowStr, 806f, 55f, pBase)
            // Restores left alignment so the body text drawn after the header is not right-aligned
            // to its x position.
            pBold.textAlign = Paint.Align.LEFT; pBase.textAlign = Paint.Align.LEFT
        }

        // The page number comes from the captured pageNum, so it must be incremented before the
        // page is started for the footer to match.
        fun drawFooter() {
            pBase.color = colLine
            cv.drawLine(29f, H - 30f, 812f, H - 30f, pBase)
            pBase.color = colTextMuted; pBase.textSize = 7.5f
            cv.drawText("${if (branchName.isBlank()) "DD9 Sales" else branchName} | $periodText", 29f, H - 16f, pBase)
            pBold.color = colTextMuted; pBold.textSize = 7.5f
            pBold.textAlign = Paint.Align.RIGHT
            cv.drawText("Aplikasi DD9 | Halaman $pageNum", 812f, H - 16f, pBold)
            pBold.textAlign = Paint.Align.LEFT
        }

        // ── PAGE 1: KPI + Stats ────────────────────────────────────────────────────
        drawHeader("IKHTISAR MANAJEMEN")
        // y is a baseline cursor that moves down the page, and each block adds its own spacing.
        // Later pages reset it to 100, just below the 83-point header.
        var y = 100f
        pBold.color = colAccent; pBold.textSize = 10f
        cv.drawText("LAPORAN OPERASIONAL", 29f, y, pBold)
        pBase.color = colTextMuted; pBase.textSize = 8.5f; pBase.textAlign = Paint.Align.RIGHT
        cv.drawText("Periode: $periodText", 812f, y, pBase)
        pBase.textAlign = Paint.Align.LEFT
        y += 22f
        pBold.color = colTextDark; pBold.textSize = 14f
        cv.drawText("Ikhtisar penjualan dan aktivitas kunjungan", 29f, y, pBold)
        y += 18f
        pBase.color = colLine; cv.drawLine(29f, y, 812f, y, pBase)
        y += 14f
        // indicator meta
        pBase.color = Color.rgb(123, 140, 154); pBase.textSize = 7.5f
        cv.drawText("CABANG", 29f, y, pBase); cv.drawText("SALES", 287f, y, pBase); cv.drawText("TOKO / STATUS", 555f, y, pBase)
        y += 13f
        pBold.color = colTextDark; pBold.textSize = 9.5f
        cv.drawText(if (branchName.isBlank()) "DD9 Sales" else branchName, 29f, y, pBold)
        cv.drawText(userName, 287f, y, pBold)
        cv.drawText("Semua Toko / Kunjungan Valid", 555f, y, pBold)

        // KPI Strip
        y += 35f
        pBold.color = colAccent; pBold.textSize = 11f
        cv.drawText("INDIKATOR KINERJA UTAMA", 29f, y, pBold); y += 12f
        // Four equal cards share 783 points with three 11-point gaps: (783 − 33) / 4 = 187.5. The
        // cards start at x 29, 227.5, 426 and 624.5, and the last one ends exactly at 812.
        val totalW = 783f
        val kpiGap = 11f
        val kpiWidth = (totalW - 3 * kpiGap) / 4f
        // Reads the current y, so every card lands on the same 65-point-tall row. The caller
        // advances y only after all four are drawn.
        fun drawKpi(x: Float, label: String, value: String, detail: String) {
            pBase.color = colKpiBg; cv.drawRect(x, y, x + kpiWidth, y + 65f, pBase)
            pBase.color = colAccent; cv.drawRect(x, y, x + 3f, y + 65f, pBase)
            pBase.color = colTextMuted; pBase.textSize = 8f
            cv.drawText(label, x + 12f, y + 18f, pBase)
            pBold.color = colTextDark; pBold.textSize = 14f
            cv.drawText(value, x + 12f, y + 38f, pBold)
            pBase.color = Color.rgb(109, 130, 147); pBase.textSize = 7f
            cv.drawText(detail, x + 12f, y + 54f, pBase)
        }
        drawKpi(29f, "PENJUALAN BRUTO", rupiah(grand), "Sebelum kredit retur")
        drawKpi(29f + kpiWidth + kpiGap, "KUNJUNGAN EFEKTIF", number(effectiveVisits.toDouble()), "Tercatat $visits termasuk tutup")
        drawKpi(29f + 2 * (kpiWidth + kpiGap), "CALL", number(calls.toDouble()), "Dikunjungi $uniqueStores | Tutup $closedStores")
        // Locale.US forces a dot decimal here, unlike the comma used by number and rupiah.
        drawKpi(29f + 3 * (kpiWidth + kpiGap), "RASIO PENJUALAN", "${"%.1f".format(Locale.US, successPct)} %", "Kunjungan dengan penjualan")

        // Stats comparison
        y += 82f
        pBold.color = colAccent; pBold.textSize = 11f
        cv.drawText("ANALISIS AKTIVITAS", 29f, y, pBold); y += 12f

        // hh is the header row height reused by all three tables. Header text sits 8 points above
        // the row bottom.
        val hh = 24f
        pBase.color = colTableHead; cv.drawRect(29f, y, 812f, y + hh, pBase)
        pBold.color = Color.WHITE; pBold.textSize = 8.5f
        cv.drawText("INDIKATOR", 36f, y + hh - 8f, pBold)
        cv.drawText("HASIL", 426f, y + hh - 8f, pBold)
        cv.drawText("KETERANGAN", 606f, y + hh - 8f, pBold)
        y += hh

        // Each Triple holds the label, the formatted value and the explanation, drawn at x 36, 426
        // and 606.
        val visitStats = listOf(
            Triple("Kunjungan menghasilkan penjualan", number(sold.toDouble()), "Dari $visits kunjungan"),
            Triple("Kunjungan tanpa penjualan", number(notSold.toDouble()), "Tidak menghasilkan penjualan"),
            Triple("Kunjungan efektif (selain Tutup)", number(effectiveVisits.toDouble()), "Aktivitas operasional yang dihitung"),
            Triple("Toko unik dengan keterangan Tutup", number(closedStores.toDouble()), "Tidak dihitung sebagai Call"),
            Triple("Call (toko unik bukan Tutup)", number(calls.toDouble()), "Toko dikunjungi dikurangi Tutup"),
            Triple("Kunjungan tambahan pada toko yang sama", number(repeatVisits.toDouble()), "${"%.1f".format(Locale.US, repeatPct)} % dari kunjungan"),
            Triple("Rata-rata bruto per kunjungan penjualan", rupiah(avgPerVisit), "Indikator nilai rata-rata")
        )
        val rH = 22f
        // Even indices get the tinted background, which gives alternating stripes. Every row also
        // gets a bottom rule. Seven rows at 22 points fit within page 1 without a break check.
        for ((i, triple) in visitStats.withIndex()) {
            if (i % 2 == 0) { pBase.color = colRowAlt; cv.drawRect(29f, y, 812f, y + rH, pBase) }
            pBase.color = Color.rgb(229, 236, 242); cv.drawLine(29f, y + rH, 812f, y + rH, pBase)
            pBold.color = colTextDark; pBold.textSize = 8f
            cv.drawText(triple.first, 36f, y + rH - 7f, pBold)
            pBold.color = colTextDark
            cv.drawText(triple.second, 426f, y + rH - 7f, pBold)
            pBase.color = colTextMuted; pBase.textSize = 8f
            cv.drawText(triple.third, 606f, y + rH - 7f, pBase)
            y += rH
        }
        // The footer is drawn before finishPage, since a finished page's canvas can no longer be
        // used.
        drawFooter()
        doc.finishPage(page)

        // ── PAGE 2: Product Recap ─────────────────────────────────────────────────
        pageNum++
        pageInfo = PdfDocument.PageInfo.Builder(W.toInt(), H.toInt(), pageNum).create()
        page = doc.startPage(pageInfo)
        cv = page.canvas

        drawHeader("REKAPITULASI PRODUK")
        // The header and title take the page down to about y 132 before the table header.
        y = 100f
        pBold.color = colAccent; pBold.textSize = 11f
        cv.drawText("REKAPITULASI PENJUALAN PER PRODUK", 29f, y, pBold); y += 14f
        pBase.color = colTextMuted; pBase.textSize = 8f
        cv.drawText("Jumlah dan nilai bruto menurut produk dan satuan pada filter laporan.", 29f, y, pBase); y += 18f

        pBase.color = colTableHead; cv.drawRect(29f, y, 812f, y + hh, pBase)
        pBold.color = Color.WHITE; pBold.textSize = 8.5f
        cv.drawText("PRODUK", 36f, y + hh - 8f, pBold)
        cv.drawText("SATUAN", 416f, y + hh - 8f, pBold)
        pBold.textAlign = Paint.Align.RIGHT
        cv.drawText("JUMLAH", 624f, y + hh - 8f, pBold)
        cv.drawText("NILAI PENJUALAN", 804f, y + hh - 8f, pBold)
        pBold.textAlign = Paint.Align.LEFT
        y += hh

        // The quantity total counts only the rows actually processed. The money total on the TOTAL
        // row uses the stats "grand" instead of summing row amounts.
        var productTotalQty = 0.0
        for (i in 0 until products.length()) {
            // Non-object entries are skipped, but their index still counts for striping.
            val p = products.optJSONObject(i) ?: continue
            val name = p.optString("name", "-")
            val unit = p.optString("unit", "Pack")
            val pQty = p.optDouble("qty", 0.0)
            val pAmt = p.optDouble("amount", 0.0)
            productTotalQty += pQty
            if (i % 2 == 0) { pBase.color = colRowAlt; cv.drawRect(29f, y, 812f, y + rH, pBase) }
            pBase.color = Color.rgb(229, 236, 242); cv.drawLine(29f, y + rH, 812f, y + rH, pBase)
            pBold.color = colTextDark; pBold.textSize = 8f
            cv.drawText(name, 36f, y + rH - 7f, pBold)
            pBase.color = colTextDark; pBase.textSize = 8f
            cv.drawText(unit, 416f, y + rH - 7f, pBase)
            pBold.textAlign = Paint.Align.RIGHT; pBold.color = colTextDark
            cv.drawText(number(pQty), 624f, y + rH - 7f, pBold)
            pBold.color = colAccent
            cv.drawText(rupiah(pAmt), 804f, y + rH - 7f, pBold)
            pBold.textAlign = Paint.Align.LEFT
            y += rH
            // Stops adding rows once the cursor passes 515.28 (H − 80), which leaves room for the
            // 28-point total row and the footer. Products beyond that point are not drawn and are
            // not added to productTotalQty.
            if (y > H - 80) break
        }
        // Total row
        pBase.color = colTotalBg; cv.drawRect(29f, y, 812f, y + 28f, pBase)
        pBold.color = Color.rgb(23, 62, 89); pBold.textSize = 9.5f
        cv.drawText("TOTAL", 36f, y + 28f - 10f, pBold)
        pBold.textAlign = Paint.Align.RIGHT
        // Both total values are right-aligned at the same x positions as the JUMLAH and NILAI
        // PENJUALAN columns.
        cv.drawText(number(productTotalQty), 624f, y + 28f - 10f, pBold)
        cv.drawText(rupiah(grand), 804f, y + 28f - 10f, pBold)
        pBold.textAlign = Paint.Align.LEFT
        drawFooter()
        doc.finishPage(page)

        // ── PAGE 3: Visit Details ────────────────────────────────────────────────
        if (rawVisitsData.length() > 0) {
            // This page exists only when visits are present. The page number then becomes 3 and is
            // written into this page's footer.
            pageNum++
            pageInfo = PdfDocument.PageInfo.Builder(W.toInt(), H.toInt(), pageNum).create()
            page = doc.startPage(pageInfo)
            cv = page.canvas

            drawHeader("RINCIAN TRANSAKSI")
            y = 100f
            pBold.color = colAccent; pBold.textSize = 11f
            cv.drawText("RINCIAN TRANSAKSI KUNJUNGAN", 29f, y, pBold); y += 14f
            pBase.color = colTextMuted; pBase.textSize = 8f
            cv.drawText("Rincian transaksi lengkap setiap toko yang dikunjungi salesman.", 29f, y, pBase); y += 18f

            // The column widths are added to the running cx, so the header and each row place ID,
            // store, outcome, note and date at x 36, 80, 280, 380 and 620. The total is
            // right-aligned at 804.
            val dC0 = 44f; val dC1 = 200f; val dC2 = 100f; val dC3 = 240f
            pBase.color = colTableHead; cv.drawRect(29f, y, 812f, y + hh, pBase)
            pBold.color = Color.WHITE; pBold.textSize = 8.5f
            var cx = 36f
            cv.drawText("ID", cx, y + hh - 8f, pBold); cx += dC0
            cv.drawText("NAMA TOKO", cx, y + hh - 8f, pBold); cx += dC1
            cv.drawText("HASIL", cx, y + hh - 8f, pBold); cx += dC2
            cv.drawText("CATATAN", cx, y + hh - 8f, pBold); cx += dC3
            cv.drawText("TANGGAL", cx, y + hh - 8f, pBold)
            pBold.textAlign = Paint.Align.RIGHT
            cv.drawText("TOTAL (RP)", 804f, y + hh - 8f, pBold)
            pBold.textAlign = Paint.Align.LEFT
            y += hh

            // Draws at most 20 visits, and stops early once y passes 475.28 (H − 120). That keeps
            // room for the signature block fixed near the bottom.
            for (i in 0 until minOf(rawVisitsData.length(), 20)) {
                val v = rawVisitsData.optJSONObject(i) ?: continue
                val idV = v.optString("id", (i + 1).toString())
                val storeV = v.optString("store_name", "-")
                val outcomeV = v.optString("outcome", "-")
                val noteV = v.optString("note", "-")
                val visitedV = v.optString("visited", "-")
                val totalV = v.optDouble("total", 0.0)

                if (i % 2 == 0) { pBase.color = colRowAlt; cv.drawRect(29f, y, 812f, y + 20f, pBase) }
                pBase.color = Color.rgb(229, 236, 242); cv.drawLine(29f, y + 20f, 812f, y + 20f, pBase)
                cx = 36f
                pBold.color = colTextDark; pBold.textSize = 7.5f
                cv.drawText(idV, cx, y + 20f - 6f, pBold); cx += dC0
                // Long text is cut so it stays inside its column: a store name longer than 28
                // characters becomes its first 25 plus "...", which is exactly 28. Notes follow
                // the same rule at 36 and 33.
                val truncatedStore = if (storeV.length > 28) storeV.take(25) + "..." else storeV
                cv.drawText(truncatedStore, cx, y + 20f - 6f, pBold); cx += dC1
                // The accent color marks only the exact outcome string "Penjualan". Any other
                // value is drawn muted.
                pBase.color = if (outcomeV == "Penjualan") colAccent else colTextMuted; pBase.textSize = 7.5f
                cv.drawText(outcomeV, cx, y + 20f - 6f, pBase); cx += dC2
                pBase.color = colTextMuted
                val truncatedNote = if (noteV.length > 36) noteV.take(33) + "..." else noteV
                cv.drawText(truncatedNote, cx, y + 20f - 6f, pBase); cx += dC3
                cv.drawText(visitedV, cx, y + 20f - 6f, pBase)
                pBold.textAlign = Paint.Align.RIGHT
                pBold.color = if (totalV > 0) colAccent else colTextDark
                cv.drawText(rupiah(totalV), 804f, y + 20f - 6f, pBold)
                pBold.textAlign = Paint.Align.LEFT
                y += 20f
                // The signature block starts at the greater of 20 points below the last row and
                // 485.28 (H − 110). It therefore sits low on the page unless the rows run past
                // that.
                if (y > H - 120) break
            }

            // Signatures section at the end
            y = maxOf(y + 20f, H - 110f)
            pBase.color = colLine; cv.drawLine(29f, y, 812f, y, pBase); y += 16f
            pBold.color = colTextDark; pBold.textSize = 8.5f
            cv.drawText("Disusun oleh", 29f, y, pBold)
            cv.drawText("Diketahui Pimpinan", 510f, y, pBold); y += 14f
            pBase.color = colTextMuted; pBase.textSize = 8f
            cv.drawText(userName, 29f, y, pBase); y += 40f
            pBase.color = Color.rgb(135, 153, 167)
            cv.drawText("____________________________", 29f, y, pBase)
            cv.drawText("____________________________", 510f, y, pBase)
            drawFooter()
            doc.finishPage(page)
        }

        // Write file
        val docsDir = File(context.cacheDir, "dd9_docs").apply { mkdirs() }
        // The dates go into the name as given, so the filename reflects whatever format the caller
        // passes.
        val filename = "DD9_Laporan_Penjualan_${startDate}_$endDate.pdf"
        val file = File(docsDir, filename)
        // writeTo has to finish before close, and close is called only after a successful write.
        // The same cache path is overwritten on each run for the same date range.
        file.outputStream().use { doc.writeTo(it) }
        doc.close()
        openOrSharePdf(context, file, "Buka Laporan Penjualan PDF")
    }

    /**
     * Lays out a portrait A4 invoice (595 by 842 points), breaking pages by measured height.
     * footerLimit is 767, which reserves the bottom 75 points for the footer. Each new page
     * repeats the branding and party block through startPage. Items, totals, the return policy
     * text, returns, the note and signatures follow in that order, and each is guarded by
     * nextPageIfNeeded.
     */
    @Throws(IOException::class)
    fun generateAndOpenInvoicePdf(context: Context, invoice: JSONObject, items: JSONArray) {
        val doc = PdfDocument()
        val W = 595; val H = 842; val left = 30f; val right = 565f; val topSafe = 28f; val footerLimit = H - 75f
        val ink = Color.rgb(38, 55, 76); val navy = Color.rgb(20, 56, 81); val muted = Color.rgb(100, 116, 139)
        val line = Color.rgb(220, 229, 238); val tint = Color.rgb(247, 249, 252)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT }
        val bold = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
        val logo = runCatching { BitmapFactory.decodeResource(context.resources, R.drawable.dd9_brand) }.getOrNull()
        val invoiceNumber = invoice.optString("number", "-")
        // Falls back through alternate keys: "branch_name" then "branch" then "DD9", "address"
        // then "store_address", and "issued" then "date".
        val branch = invoice.optString("branch_name", invoice.optString("branch", "DD9"))
        val store = invoice.optString("store_name", "-")
        val sales = invoice.optString("sales_name", "-")
        val address = invoice.optString("address", invoice.optString("store_address", ""))
        // formatInvoiceDate reorders ISO-like timestamps and passes any other string through
        // unchanged.
        val issued = formatInvoiceDate(invoice.optString("issued", invoice.optString("date", "")))
        val note = invoice.optString("note", "")
        val returns = invoice.optJSONArray("returns") ?: JSONArray()
        // page and cv are lateinit. text, divider and the other helpers must not run before the
        // first startPage, or they throw UninitializedPropertyAccessException.
        var pageNum = 0; lateinit var page: PdfDocument.Page; lateinit var cv: Canvas; var y = 0f

        // Sets size, color and alignment on the chosen shared Paint for each call, then resets
        // alignment to LEFT. Callers therefore never inherit a right or center alignment from an
        // earlier call.
        fun text(value: String, x: Float, baseline: Float, size: Float = 10f, color: Int = ink, strong: Boolean = false, align: Paint.Align = Paint.Align.LEFT) {
            val p = if (strong) bold else paint
            p.textSize = size
            p.color = color
            p.textAlign = align
            cv.drawText(value, x, baseline, p)
            p.textAlign = Paint.Align.LEFT
        }

        // Sets strokeWidth on the shared regular Paint, which affects its later line drawing as
        // well.
        fun divider(yPos: Float) {
            paint.color = line
            paint.strokeWidth = 1f
            cv.drawLine(left, yPos, right, yPos, paint)
        }

        // Breaks a word wider than the line into pieces that fit
        fun breakWord(p: Paint, w: Float, lines: MutableList<String>, word: String) {
            // Takes the longest prefix that fits, shrinking it one character at a time, but never
            // below one character. A single glyph wider than w still moves forward, so the loop
            // always ends.
            var rest = word
            while (rest.isNotEmpty()) {
                var n = rest.length
                while (n > 1 && p.measureText(rest.take(n)) > w) n--
                lines += rest.take(n)
                rest = rest.drop(n)
            }
        }

        // Greedy word wrap measured with the chosen Paint at the given size. Runs of whitespace,
        // including newlines, collapse into single spaces first. Words too wide for the line are
        // split into fitting pieces. An empty or blank input returns one empty line, so height
        // calculations never get zero lines.
        fun wrap(value: String, w: Float, size: Float, strong: Boolean = false): List<String> {
            val p = if (strong) bold else paint
            p.textSize = size
            val lines = mutableListOf<String>()
            var current = ""
            val words = value.replace(Regex("\\s+"), " ").trim().split(' ')
            for (word in words) {
                if (word.isEmpty()) continue
                val candidate = if (current.isEmpty()) word else "$current $word"
                // When a word does not fit, the current line is emitted and the word starts a new
                // one. It goes through breakWord only if it is too wide even on its own.
                if (p.measureText(candidate) <= w) current = candidate else {
                    if (current.isNotEmpty()) lines += current
                    current = ""
                    if (p.measureText(word) <= w) current = word else breakWord(p, w, lines, word)
                }
            }
            if (current.isNotEmpty()) lines += current
            return lines.ifEmpty { listOf("") }
        }

        // The first baseline is top + size, and each later line adds lineH, which defaults to size
        // + 4. The return value is the y just below the block: 3 lines at 10 points from top 100
        // returns 142.
        fun wrapText(value: String, x: Float, top: Float, w: Float, size: Float = 10f, color: Int = ink, strong: Boolean = false, lineH: Float = size + 4f): Float {
            val lines = wrap(value, w, size, strong)
            lines.forEachIndexed { index, ln -> text(ln, x, top + size + index * lineH, size, color, strong) }
            return top + lines.size * lineH
        }

        // Closes nothing itself. Callers must finish the previous page first. It increments
        // pageNum, opens the next page and sets y to topSafe, then redraws the logo, titles,
        // parties block and section label. It leaves y just under "RINCIAN PRODUK", ready for
        // tableHead.
        fun startPage() {
            pageNum++
            val info = PdfDocument.PageInfo.Builder(W, H, pageNum).create()
            page = doc.startPage(info)
            cv = page.canvas
            y = topSafe

            logo?.let {
                // The logo keeps its aspect ratio inside a 58 by 54 point box by using the smaller
                // of the two scale factors.
                val scale = minOf(58f / it.width, 54f / it.height); val dw = it.width * scale; val dh = it.height * scale
                cv.drawBitmap(it, null, RectF(left, y, left + dw, y + dh), paint)
            }
            text(branch.uppercase(), 100f, y + 12, 11f, ink, true)
            text("INVOICE PENJUALAN", 100f, y + 32, 19f, navy, true)
            text(invoiceNumber, 100f, y + 49, 10f, ink, true)
            text(issued, right, y + 49, 9f, muted, align = Paint.Align.RIGHT)

            // The party block always starts at the fixed y 100, whatever height the logo and
            // titles took.
            y = 100f
            divider(y); y += 17f
            text("KEPADA / TOKO", left, y, 9f, muted, true)
            text("SALES", 318f, y, 9f, muted, true)
            y += 8f
            val yStore = wrapText(store, left, y, 260f, 11f, ink, true)
            val ySales = wrapText(sales, 318f, y, 245f, 11f, ink, true)
            val yAddr = if (address.isNotBlank()) wrapText(address, left, yStore + 2f, 263f, 9f, muted) else yStore
            val yRef = if (invoice.optString("visit_id", "").isNotBlank()) wrapText("Referensi transaksi #" + invoice.optString("visit_id", ""), 318f, ySales + 2f, 245f, 8.5f, muted) else ySales
            // The next divider goes below the taller of the two columns: the store name plus
            // address on the left, and the sales name plus optional reference (with 14 extra
            // points) on the right.
            y = maxOf(yAddr, yRef + 14f) + 10f
            divider(y); y += 20f
            if (invoice.optBoolean("is_cancelled")) {
                text("DIBATALKAN - HANYA UNTUK RIWAYAT AUDIT", left, y, 10f, Color.RED, true); y += 16f
            }
            text("RINCIAN PRODUK", left, y, 11f, ink, true); y += 11f
        }

        // Draws a 27-point tinted header row at the current y. Column x positions match the item
        // rows: QTY right-aligned at 299, unit at 310, price right at 472, subtotal right at 558.
        fun tableHead() {
            paint.color = tint
            cv.drawRect(left, y, right, y + 27f, paint)
            text("PRODUK", left + 7, y + 18, 9f, muted, true)
            text("QTY", 299f, y + 18, 9f, muted, true, Paint.Align.RIGHT)
            text("SATUAN", 310f, y + 18, 9f, muted, true)
            text("HARGA", 472f, y + 18, 9f, muted, true, Paint.Align.RIGHT)
            text("SUBTOTAL", 558f, y + 18, 9f, muted, true, Paint.Align.RIGHT)
            y += 27f
        }

        // If the next block of the given height would cross footerLimit, it finishes the current
        // page with its footer and starts a new one. The table header is repeated when the caller
        // passes true. Callers must pass the full height they are about to use, because nothing
        // checks again while drawing.
        fun nextPageIfNeeded(height: Float, repeatHead: Boolean = false) {
            if (y + height > footerLimit) {
                divider(H - 37f)
                text("DD9 | Halaman $pageNum", right, H - 24f, 8f, muted, align = Paint.Align.RIGHT)
                doc.finishPage(page)
                startPage()
                // Only the item loop passes true, so totals, returns and notes that spill onto a
                // new page do not get a table header.
                if (repeatHead) tableHead()
            }
        }

        // Lays out one label and value pair in the right-hand totals column. The strong variant
        // adds a rounded tint band around the row and uses a taller step (38 points instead of
        // 25).
        fun sumRow(label: String, value: String, strong: Boolean = false) {
            if (strong) {
                paint.color = tint
                cv.drawRoundRect(RectF(318f - 12, y - 12f, right, y + 15f), 5f, 5f, paint)
            }
            text(label, 318f, y + 5, if (strong) 11f else 10f, ink, strong)
            text(value, right - 7, y + 5, if (strong) 11f else 10f, navy, true, Paint.Align.RIGHT)
            y += if (strong) 38f else 25f
        }

        // The first page and the first table header must be drawn before any item rows.
        startPage()
        tableHead()
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val code = item.optString("code", "").trim(); val nameFull = item.optString("name", "Produk")
            val product = if (code.isBlank()) nameFull else "$code - $nameFull"
            // Wrapping at 241 points keeps the product text left of the QTY column at x 299.
            val productLines = wrap(product, 241f, 9.5f, true)
            // Row height grows with the wrapped lines: 1 line gives 32, 2 lines give 39, 3 lines
            // give 52.
            val rowH = maxOf(32f, productLines.size * 13f + 13f)
            // Asks for 8 points more than the row needs, which keeps a small gap above the footer
            // limit before the row is drawn.
            nextPageIfNeeded(rowH + 8f, true)
            productLines.forEachIndexed { index, ln -> text(ln, left + 7f, y + 16f + index * 13f, 9.5f, ink, true) }
            val qty = item.optDouble("qty", 0.0)
            val price = item.optDouble("price", 0.0)
            val unit = item.optString("unit", "Pack").ifBlank { "Pack" }
            text(number(qty), 299f, y + 16, 9f, ink, align = Paint.Align.RIGHT)
            text(unit.take(12), 310f, y + 16, 9f)
            text(rupiah(price), 472f, y + 16, 9f, ink, align = Paint.Align.RIGHT)
            text(rupiah(qty * price), 558f, y + 16, 9f, ink, true, Paint.Align.RIGHT)
            y += rowH
            divider(y)
        }
        // With no items, a placeholder line takes 35 points so the totals do not sit directly on
        // the header.
        if (items.length() == 0) { text("Belum ada rincian produk.", left + 8f, y + 20, 10f, muted); y += 35f }

        // Keeps the three sum rows together: 100 points covers the leading 20 plus 25, 25 and 38.
        nextPageIfNeeded(100f)
        y += 20f
        var sub = 0.0
        // The subtotal is recomputed from qty × price per item, and any stored total in the
        // payload is ignored. Non-object entries add nothing.
        for (i in 0 until items.length()) items.optJSONObject(i)?.let { sub += (it.optDouble("qty", 0.0) * it.optDouble("price", 0.0)) }
        // A negative credit counts as zero. The net row is simply subtotal minus this credit.
        val credit = invoice.optDouble("credit", 0.0).coerceAtLeast(0.0)
        sumRow("Total invoice", rupiah(sub))
        sumRow("Kredit retur", rupiah(credit))
        sumRow("Nilai bersih", rupiah(sub - credit), true)
        nextPageIfNeeded(44f)
        // The 44-point check covers about three lines of this 9-point policy text at 13-point line
        // height.
        y = wrapText("Barang-Barang Yang Sudah Di Beli Tidak Dapat Ditukar / Dikembalikan Kecuali Ada Perjanjian", left, y, right - left, 9f, muted) + 12f

        if (returns.length() > 0) {
            nextPageIfNeeded(45f)
            text("RIWAYAT RETUR", left, y + 10, 11f, navy, true)
            y += 24f
            for (i in 0 until returns.length()) {
                val r = returns.optJSONObject(i) ?: continue
                // Each return is drawn as a bold headline plus a muted settlement and reason line.
                // Only the exact settlement value "replace" maps to "Tukar barang"; anything else
                // maps to "Kredit retur".
                val head = "RET-${r.optInt("id")} | ${r.optString("product", "Produk")} | ${r.optInt("qty")} Pack"
                val settlement = if (r.optString("settlement") == "replace") "Tukar barang" else "Kredit retur"
                val reason = "$settlement. ${r.optString("reason", "")}".trim()
                // The estimate uses 14 and 13 points per line, which is close to the 13.5 and 12.5
                // that wrapText actually advances. The whole block then moves to a new page
                // together.
                val blockHeight = wrap(head, right - left, 9.5f, true).size * 14f + wrap(reason, right - left, 8.5f, false).size * 13f + 12f
                nextPageIfNeeded(blockHeight)
                y = wrapText(head, left, y, right - left, 9.5f, ink, true) + 1f
                y = wrapText(reason, left, y, right - left, 8.5f, muted, false) + 9f
            }
        }
        if (note.isNotBlank()) {
            // The needed height is 39 points of title and padding plus 13 points per wrapped note
            // line.
            val h = 39f + wrap(note, right - left - 20f, 9f).size * 13f
            nextPageIfNeeded(h)
            text("CATATAN", left, y + 10, 10f, navy, true)
            y = wrapText(note, left, y + 14, right - left, 9f, ink) + 17f
        }

        // 112 points covers the divider, the role labels, 66 points of signing space and the
        // names.
        nextPageIfNeeded(112f)
        divider(y); y += 19f
        text("Penerima toko", left + 77f, y, 10f, muted, align = Paint.Align.CENTER)
        text("Sales", 439f, y, 10f, muted, align = Paint.Align.CENTER)
        y += 66f
        text(store.take(30), left + 77f, y, 9f, ink, true, Paint.Align.CENTER)
        text(sales.take(30), 439f, y, 9f, ink, true, Paint.Align.CENTER)
        // The last page gets its footer here. Earlier pages get theirs inside nextPageIfNeeded.
        divider(H - 37f); text("DD9 | Halaman $pageNum", right, H - 24f, 8f, muted, align = Paint.Align.RIGHT)
        doc.finishPage(page)

        // Characters outside letters, digits, underscore and hyphen become underscores, and the
        // result is capped at 80 characters. For example "INV/01 A" becomes "INV_01_A".
        val safe = invoiceNumber.replace(Regex("[^A-Za-z0-9_-]"), "_").take(80)
        val dir = File(context.cacheDir, "dd9_docs").apply { mkdirs() }
        val file = File(dir, "Invoice_DD9_$safe.pdf")
        // finally closes the document even if writing throws. The IOException then reaches the
        // caller and the file is not opened.
        try { file.outputStream().use { doc.writeTo(it) } } finally { doc.close() }
        openOrSharePdf(context, file, "Invoice Penjualan DD9")
    }

    /**
     * Builds a plain-text invoice with WhatsApp's asterisk and underscore emphasis and opens it as
     * a wa.me link. If the store phone cannot be normalized, it throws IllegalArgumentException
     * before building anything.
     */
    @Throws(IOException::class)
    fun sendInvoiceWhatsApp(context: Context, invoice: JSONObject, items: JSONArray) {
        val phone = normalizedStorePhone(invoice.optString("store_phone", ""))
            ?: throw IllegalArgumentException("Nomor WhatsApp toko tidak tersedia atau tidak valid.")
        val branch = invoice.optString("branch_name", "DD9")
        val number = invoice.optString("number", "-")
        val issued = formatInvoiceDate(invoice.optString("issued", ""))
        val store = invoice.optString("store_name", "-")
        val salesName = invoice.optString("sales_name", "-")
        val address = invoice.optString("address", "")
        var subtotal = 0.0
        // The subtotal is summed here separately from the line loop below, which also adds up the
        // quantities.
        for (i in 0 until items.length()) { val item = items.optJSONObject(i); subtotal += (item?.optDouble("qty", 0.0) ?: 0.0) * (item?.optDouble("price", 0.0) ?: 0.0) }
        val credit = invoice.optDouble("credit", 0.0).coerceAtLeast(0.0)
        // Lines are collected in display order and joined with newlines at the end. The address
        // line appears only when non-blank.
        val lines = mutableListOf("*$branch*", "*NOTA PENJUALAN*", "━━━━━━━━━━━━━━━━━━━━", "*No. Nota* : $number", "*Tanggal* : $issued", "*Toko* : $store")
        if (address.isNotBlank()) lines += "*Alamat* : $address"
        lines += "*Sales* : $salesName"
        lines += listOf("━━━━━━━━━━━━━━━━━━━━", "*RINCIAN BELANJA*")
        var totalItems = 0.0
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val qty = item.optDouble("qty", 0.0)
            val price = item.optDouble("price", 0.0)
            totalItems += qty
            lines += ""
            lines += "${i + 1}. *${item.optString("name", "Produk")}*"
            val code = item.optString("code", "")
            if (code.isNotBlank()) lines += "Kode: $code"
            // Quantity goes through qtyAsText, so 3.0 prints as "3" and a fraction prints with a
            // dot, unlike the comma form used in the PDF.
            lines += "${qty.qtyAsText()} ${item.optString("unit", "Pack")} × ${rupiah(price)}"
            lines += "Subtotal: *${rupiah(qty * price)}*"
        }
        lines += listOf("", "━━━━━━━━━━━━━━━━━━━━", "Jumlah barang : *${totalItems.qtyAsText()}*", "Total invoice : *${rupiah(subtotal)}*")
        // The credit line appears only for a positive credit. The final total is always subtotal
        // minus credit.
        if (credit > 0) lines += "Kredit retur : -${rupiah(credit)}"
        lines += "*TOTAL AKHIR : ${rupiah(subtotal - credit)}*"
        lines += "━━━━━━━━━━━━━━━━━━━━"
        val returns = invoice.optJSONArray("returns") ?: JSONArray()
        if (returns.length() > 0) {
            lines += listOf("", "*RIWAYAT RETUR*")
            for (i in 0 until returns.length()) {
                val r = returns.optJSONObject(i) ?: continue
                val result = if (r.optString("settlement") == "replace") "Tukar barang" else "Kredit retur"
                lines += "RET-${r.optInt("id")} | ${r.optString("product")} | ${r.optInt("qty")} Pack | $result"
            }
        }
        val note = invoice.optString("note", "")
        if (note.isNotBlank()) lines += listOf("", "*Catatan:* $note")
        lines += listOf("", "_Terima kasih atas kepercayaan Anda._", "_Barang-Barang Yang Sudah Di Beli Tidak Dapat Ditukar / Dikembalikan Kecuali Ada Perjanjian_")
        // The whole message is URI-encoded into the text parameter, so newlines, asterisks and the
        // symbols survive inside the link.
        val uri = Uri.parse("https://wa.me/$phone?text=${Uri.encode(lines.joinToString("\n"))}")
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
    }

    /**
     * Drops ".0" from whole quantities. Fractions keep Double.toString formatting.
     */
    private fun Double.qtyAsText() = if (this % 1.0 == 0.0) toLong().toString() else toString()

    /**
     * Strips every non-digit, then rewrites the common local forms to the 62 country prefix:
     * "620…" drops the 0, "08…" drops the leading 0, and a bare "8…" gets 62 added. Any other
     * start is left as is.
     */
    private fun normalizedStorePhone(value: String): String? {
        val digits = value.filter { it.isDigit() }
        val digitsNormal = when {
            digits.startsWith("620") -> "62${digits.drop(3)}"
            digits.startsWith("08") -> "62${digits.drop(1)}"
            digits.startsWith("8") -> "62$digits"
            else -> digits
        }
        // Accepts only 628 followed by 8 to 11 more digits, which is 11 to 14 digits in all. It
        // also rejects 628 followed only by zeros. Anything else returns null, and the caller
        // turns null into an error.
        return digitsNormal.takeIf { it.matches(Regex("^628[0-9]{8,11}$")) && it.toSet().size > 2 && !it.matches(Regex("^6280+$")) }
    }

    /**
     * Matches a leading "YYYY-MM-DD" followed by a space or T and then "HH:MM", and ignores
     * anything after the minutes.
     */
    private fun formatInvoiceDate(raw: String): String {
        val m = Regex("^(\\d{4})-(\\d{2})-(\\d{2})[ T](\\d{2}:\\d{2})").find(raw)
        // Rebuilds the match as day/month/year plus the time. An empty or non-matching input is
        // returned unchanged, so an empty string stays empty.
        return if (m != null) "${m.groupValues[3]}/${m.groupValues[2]}/${m.groupValues[1]} ${m.groupValues[4]}" else raw
    }

}
