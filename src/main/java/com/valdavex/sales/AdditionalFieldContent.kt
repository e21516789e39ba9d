/*
 * Shows a full-width, rounded, multi-line text field for a free-form visit reason, bound to the
 * caller's string state. It runs in an AnimatedVisibilityScope, so a parent AnimatedVisibility can
 * show or hide it.
 */
package com.valdavex.sales

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun AnimatedVisibilityScope.AdditionalFieldContent(additional: MutableState<String>) {
    // Reading the state here makes the field recompose whenever the shared string changes.
    val value = additional.value
    // Input is capped at 250 characters.
    val onValueChange =
        remember {
            { v: String ->
                additional.value = v.take(250)
            }
        }
    // The keyless remembered handler keeps writing to the state from the first composition, and a
    // 300-character paste is stored as its first 250.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Alasan lainnya") },
        placeholder = { Text("Tulis alasan kunjungan") },
        maxLines = 4,
        minLines = 2,
        shape = RoundedCornerShape(16.dp),
    )
}
