/*
 * Lays out a checkout bar with a caption, a bold total and a pill-shaped action button, choosing
 * the arrangement from the width a BoxWithConstraints provides. The class is itself a composable
 * function of a BoxWithConstraintsScope, invoked with that scope from the box's content, and reads
 * maxWidth from the scope on each composition. The text, callback, enabled flag and icon are fixed
 * at construction, and both layouts give the same icon and label to CheckoutButtonContent.
 */
package com.valdavex.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Keeps no state of its own, so showing a different total or label needs a new instance.
 */
internal class VisitCheckoutBarContent(
    private val caption: String,
    private val totalText: String,
    private val onAction: () -> Unit,
    private val enabled: Boolean,
    private val icon: ImageVector,
    private val buttonText: String
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(boxScope: BoxWithConstraintsScope) {
        // Narrow widths stack the total above a full-width button; wider ones put them side by side.
        if (boxScope.maxWidth < 300.dp) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // With no line limit here, a long caption or total wraps onto more lines instead
                // of being cut.
                Text(text = caption, style = MaterialTheme.typography.labelSmall, color = Muted)
                Text(text = totalText, style = MaterialTheme.typography.titleMedium, color = Navy, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(8.dp))
                // fillMaxWidth stretches the button across the column, and a disabled Button
                // ignores clicks, so onAction runs only while enabled is true.
                Button(onClick = onAction, enabled = enabled, modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp), shape = CircleShape, colors = ButtonDefaults.buttonColors(containerColor = Teal)) {
                    CheckoutButtonContent(icon, buttonText)
                }
            }
        } else {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // weight(1f) gives the texts only the width the spacer and button leave, so the
                // button keeps its natural width and long text is ellipsized instead of pushing it
                // aside.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        text = caption,
                        style = MaterialTheme.typography.labelSmall,
                        color = Muted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = totalText,
                        style = MaterialTheme.typography.titleMedium,
                        color = Navy,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Spacer(modifier = Modifier.width(9.dp))
                Button(onClick = onAction, enabled = enabled, modifier = Modifier.height(46.dp), shape = CircleShape, colors = ButtonDefaults.buttonColors(containerColor = Teal)) {
                    CheckoutButtonContent(icon, buttonText)
                }
            }
        }
    }
}
