/*
 * Draws one selectable visit-reason row inside a column, made of an icon badge, a title and
 * subtitle, and a radio button. The option triple holds the key in its first element, which picks
 * the icon and is written to the shared reason state on click. Its second and third elements are
 * the bold title and the small subtitle. The caller passes selected, so the badge and radio
 * highlighting follow whatever comparison the caller makes. Clicking only updates reason and
 * relies on recomposition to flip selected.
 */
package com.valdavex.sales

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.Triple

internal class VisitOptionContent(
    private val selected: Boolean,
    private val option: Triple<String, String, String>,
    private val reason: MutableState<String>
) {
    /**
     * Declared as a ColumnScope extension so the row can be emitted directly into a caller's
     * Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier.size(39.dp).clip(CircleShape).background(if (selected) Teal else Color(0xFFF3F6F8)),
                contentAlignment = Alignment.Center
            ) {
                // Keys other than "Tutup" and "Lainnya", including an empty key, fall back to the
                // People icon.
                Icon(
                    when (option.first) {
                        "Tutup" -> Icons.Rounded.Storefront
                        "Lainnya" -> Icons.Rounded.EditNote
                        else -> Icons.Rounded.People
                    }, null, Modifier.size(20.dp), tint = if (selected) Color.White else Muted
                )
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) makes the text column take the space left after the badge and radio,
            // pushing the radio to the row's end.
            Column(Modifier.weight(1f)) {
                Text(option.second, color = Navy, fontWeight = FontWeight.Bold)
                Text(option.third, color = Muted, style = MaterialTheme.typography.bodySmall)
            }
            RadioButton(
                selected = selected,
                onClick = { reason.value = option.first },
                colors = RadioButtonDefaults.colors(Teal)
            )
        }
    }
}
