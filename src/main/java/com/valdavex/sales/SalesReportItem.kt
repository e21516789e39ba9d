/*
 * Provides a lazy-list item that puts the sales report body inside a white card with 21dp rounded
 * corners. It adds no logic of its own and passes every value and state holder straight through to
 * SalesReportContent. Any holder the body reads or writes is therefore the same object that the
 * creator of this item owns.
 */
package com.valdavex.sales

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * The MutableState parameters are passed as holders rather than as their current values, so the
 * card body and the list that created this item share one state.
 */
class SalesReportItem(
    private val today: LocalDate,
    private val period: MutableState<String>,
    private val end: MutableState<String>,
    private val start: MutableState<String>,
    private val draftStart: MutableState<String>,
    private val draftEnd: MutableState<String>,
    private val context: Context,
    private val displayDate: DateTimeFormatter,
    private val status: MutableState<String>,
    private val showStorePicker: MutableState<Boolean>,
    private val storeLabel: MutableState<String>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Card(
            shape = RoundedCornerShape(21.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            // The arguments are passed by name, so their order here has no effect.
            SalesReportContent(
                today = today,
                periodState = period,
                endState = end,
                startState = start,
                draftStartState = draftStart,
                draftEndState = draftEnd,
                context = context,
                displayDate = displayDate,
                statusState = status,
                showStorePickerState = showStorePicker,
                storeLabelState = storeLabel
            )(this)
        }
    }
}
