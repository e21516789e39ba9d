/*
 * Invoking this function object stores the option's first element as the shared selected reason.
 */
package com.valdavex.sales

import androidx.compose.runtime.MutableState

internal class VisitReasonClick(
    private val option: Triple<String, String, String>,
    private val reason: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        reason.value = option.first
    }
}
