/*
 * Wraps the visit report content in a rounded mint card as one lazy list item, passing the
 * context, date formatter, user, report state and date-range states straight through to
 * SalesReportCardContent.
 */
package com.valdavex.sales

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter
import org.json.JSONObject

@Composable
fun LazyItemScope.VisitReportItem(
    context: Context,
    displayDate: DateTimeFormatter,
    user: JSONObject,
    report: MutableState<JSONObject?>,
    start: MutableState<String>,
    end: MutableState<String>,
) {
                        Card(
                            shape = RoundedCornerShape(19.dp),
                            colors = CardDefaults.cardColors(containerColor = Mint),
                        ) {
                            // Passes the state holders themselves rather than their values, so
                            // reads happen inside the content.
                            SalesReportCardContent(context, displayDate, user, report, start, end, ::salesReportPageReadableDate)
                        }
}
