/*
 * Shared composables of the pages: the error strip, tiles, search field, quantity stepper, buttons,
 * badges and the report's metric cells and chip labels.
 */
package com.valdavex.sales

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Full-width strip that keeps no state: it is shown until the caller stops composing it in
 * response to onDismiss.
 */
@Composable
internal fun ErrorStrip(message: String, onDismiss: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(Color(0xFFFDECEA)).padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets a long message take the leftover width and wrap, so the close button
        // keeps its place at the end.
        Text(message, Modifier.weight(1f), color = Color(0xFFB3261E), style = MaterialTheme.typography.bodySmall)
        // The icon's description gives the dismiss button its accessibility label.
        IconButton(onClick = onDismiss) { Icon(Icons.Rounded.Close, "Tutup pesan", tint = Color(0xFFB3261E)) }
    }
}

/**
 * Card with the icon, value and label stacked; the icon has no description, so only the two texts
 * are read out.
 */
@Composable
internal fun Tile(icon: ImageVector, value: String, label: String, modifier: Modifier = Modifier) {
    Card(modifier, colors = CardDefaults.cardColors(containerColor = Color.White), shape = RoundedCornerShape(18.dp)) {
        Column(Modifier.padding(13.dp)) {
            Icon(icon, null, tint = Teal)
            Text(value, color = Navy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(label, color = Muted, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
internal fun GojekFeatureTile(icon: ImageVector, label: String, color: Color, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // clip comes before clickable, so the ripple follows the rounded corners; the padding comes
    // after it, so the padded area is inside the touch target.
    Column(modifier.clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick).padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // A 48 dp square in the caller's color, with the white icon centered in it.
        Box(Modifier.size(48.dp).clip(RoundedCornerShape(16.dp)).background(color), contentAlignment = Alignment.Center) {
            Icon(icon, null, tint = Color.White)
        }
        Text(label, color = Ink, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = 5.dp))
    }
}

@Composable
internal fun VisitSearchField(query: String, placeholder: String, onChange: (String) -> Unit) {
    // Controlled field: the caller holds the query and must pass the new value back from onChange,
    // or typed text does not show. singleLine keeps Enter from adding line breaks.
    OutlinedTextField(
        value = query,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder) },
        leadingIcon = { Icon(Icons.Rounded.Search, null) },
        singleLine = true,
        shape = RoundedCornerShape(14.dp)
    )
}

@Composable
internal fun VisitQuantityStepper(qty: Int, stock: Int, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Bounds are kept only by enabling: minus is off at 0, and plus is off once qty reaches
        // stock. For example, qty 3 with stock 3 leaves only minus active, and stock 0 disables
        // both; the callbacks themselves do not check bounds.
        IconButton(onClick = onMinus, enabled = qty > 0) { Icon(Icons.Rounded.Remove, "Kurangi") }
        Text("$qty", fontWeight = FontWeight.Bold, color = Navy)
        IconButton(onClick = onPlus, enabled = qty < stock) { Icon(Icons.Rounded.Add, "Tambah") }
    }
}

/**
 * The RowScope receiver means it can only be placed in row content, such as a Button's content
 * lambda.
 */
@Composable
internal fun RowScope.CheckoutButtonContent(icon: ImageVector, text: String) {
    Icon(icon, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(text, fontWeight = FontWeight.Bold)
}

@Composable
internal fun MqButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, leading: ImageVector? = null) {
    Button(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = Teal)) {
        // Without a leading icon, neither the icon nor its 8 dp spacer is emitted, so the text
        // stands alone.
        leading?.let { Icon(it, null); Spacer(Modifier.width(8.dp)) }
        Text(text, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun StatusBadge(active: Boolean) {
    // Text only, with no background; StatusPill adds the tinted pill around it.
    Text(
        if (active) "Aktif" else "Nonaktif",
        Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = if (active) Teal else Muted,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall
    )
}

/** Primary buttons are filled teal; the status toggle of an active store is drawn in red outline. */
@Composable
internal fun StoreActionButton(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    enabled: Boolean = true,
    inactiveState: Boolean = false
) {
    // Both button variants share this content, so they show the same icon and label; maxLines = 1
    // keeps a long label from making the button taller.
    val content: @Composable RowScope.() -> Unit = {
        Icon(icon, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text(label, maxLines = 1)
    }
    // inactiveState only affects the outlined branch; a primary button ignores it.
    if (primary) {
        // Positional arguments are onClick, modifier, enabled.
        Button(onClick, modifier, enabled, shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = Teal), content = content)
    } else {
        OutlinedButton(onClick, modifier, enabled, shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = if (inactiveState) Color(0xFFBD3A34) else Navy), content = content)
    }
}

@Composable
internal fun SalesReportMetric(label: String, value: String, caption: String, modifier: Modifier = Modifier) {
    // Label above, large value in the middle, caption below.
    Card(modifier, colors = CardDefaults.cardColors(containerColor = Color.White), shape = RoundedCornerShape(16.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(label, color = Muted, style = MaterialTheme.typography.labelSmall)
            Text(value, color = Navy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Text(caption, color = Muted, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Returns Unit like Text itself; it is a plain text label for a chip's label slot.
 */
@Composable
internal fun salesReportChipLabel(label: String) = Text(label)

/** A white card with the pages' rounded corners. */
@Composable
internal fun PageCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // fillMaxWidth is chained after the caller's modifier.
    Card(modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White), shape = RoundedCornerShape(18.dp)) { content() }
}

/** A status badge on its tinted pill, as store cards show it. */
@Composable
internal fun StatusPill(active: Boolean) {
    // The circle shape and a background chosen by active wrap the badge, whose padding gives the
    // pill its inner space.
    androidx.compose.material3.Surface(shape = CircleShape, color = if (active) Mint else Color(0xFFF1F3F5)) { StatusBadge(active) }
}
