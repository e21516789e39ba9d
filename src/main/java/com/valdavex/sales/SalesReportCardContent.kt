/*
 * Renders the export section of a sales report card: a title row, a hint line and two equal-width
 * buttons. The PDF button reads the shared report, start and end states at click time, formats
 * both dates through the caller's readableDate with displayDate, and passes them with the user's
 * name and branch to PdfHelper. The portal button fires a view intent for a fixed web address.
 * Nothing here writes to the states; the caller owns and fills them.
 */
package com.valdavex.sales

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * Card content of the sales report page offering the PDF export and the web portal.
 * [readableDate] formats a raw report date with the given formatter for display.
 */
@Composable
internal fun ColumnScope.SalesReportCardContent(
    context: Context,
    displayDate: DateTimeFormatter,
    user: JSONObject?,
    report: MutableState<JSONObject?>,
    start: MutableState<String>,
    end: MutableState<String>,
    readableDate: (DateTimeFormatter, String) -> String
) {
    Column(modifier = Modifier.fillMaxWidth().padding(15.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The null content description marks the icon as decorative, so accessibility services
            // read only the title text beside it.
            Icon(Icons.Rounded.PictureAsPdf, null, modifier = Modifier.size(24.dp), tint = Color(0xFFD32F2F))
            Spacer(Modifier.width(8.dp))
            Text("Ekspor Laporan PDF", color = Navy, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(4.dp))
        Text("Unduh file PDF resmi laporan penjualan ini atau buka portal web DD9.", color = Muted, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(10.dp))
        // Both buttons take weight 1f in this Row, so they split the width left after the 8 dp gap
        // evenly.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // enabled reads report.value during composition, so the button stays disabled until a
            // report is loaded and recomposes when the state is set.
            Button(
                onClick = {
                    val currentReport = report.value
                    if (currentReport != null) {
                        // currentReport is a local copy so the null check and the call see the
                        // same value. Dates are formatted only on click, so later changes to start
                        // and end are picked up. The fallback names apply only when user is null;
                        // a user lacking the key yields optString's empty string instead.
                        PdfHelper.generateAndOpenReportPdf(
                            context,
                            currentReport,
                            readableDate(displayDate, start.value),
                            readableDate(displayDate, end.value),
                            user?.optString("name") ?: "Salesman",
                            user?.optString("branch_name") ?: "DD9"
                        )
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = report.value != null,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F)),
                content = { Text("Ekspor PDF", fontWeight = FontWeight.Bold) }
            )
            // Opens the portal page through whatever app handles ACTION_VIEW for the parsed URI.
            OutlinedButton(
                onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://sales-portal.example/pos/?p=laporan")))
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                content = { Text("Web Portal", fontWeight = FontWeight.Bold) }
            )
        }
    }
}
