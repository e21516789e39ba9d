/*
 * Renders one store record, held as a JSONObject, as a card with an icon, name, tier, active
 * badge, address, optional phone and a row of actions. The card keeps no state of its own. Edit
 * copies the record into caller-owned MutableState form fields and then raises the editing flag.
 * The status button only hands the whole record to pendingStatus. The map button starts an intent
 * built from the separate lat and lng arguments. The action buttons are stacked or placed in one
 * row depending on the width available.
 */
package com.valdavex.sales

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.PauseCircle
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun StoreCardContent(
    store: JSONObject,
    lat: Double?,
    lng: Double?,
    context: Context,
    active: Boolean,
    editId: MutableIntState,
    name: MutableState<String>,
    address: MutableState<String>,
    phone: MutableState<String>,
    tier: MutableState<String>,
    latitude: MutableState<String>,
    longitude: MutableState<String>,
    gpsInfo: MutableState<String>,
    error: MutableState<String>,
    editing: MutableState<Boolean>,
    pendingStatus: MutableState<JSONObject?>
) {
    Column(Modifier.fillMaxWidth().padding(15.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(45.dp).clip(RoundedCornerShape(14.dp)).background(Mint),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Rounded.Storefront, null, tint = Teal)
            }
            Spacer(Modifier.width(11.dp))
            // Weight 1f gives the name and tier column all width left over after the icon and
            // spacer, which keeps the status badge at the right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    store.optText("name"),
                    fontWeight = FontWeight.Bold,
                    color = Ink,
                    maxLines = 2,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(store.optText("tier"), color = Muted, style = MaterialTheme.typography.labelMedium)
            }
            // The badge background follows the same active flag as the badge itself: Mint when
            // active, a light grey otherwise.
            Surface(shape = CircleShape, color = if (active) Mint else Color(0xFFF1F3F5)) {
                StatusBadge(active)
            }
        }
        Spacer(Modifier.height(9.dp))
        // A blank or absent address is replaced by a fixed placeholder, so this line is always
        // shown, unlike the phone line below.
        Text(
            store.optText("address").ifBlank { "Alamat belum dicatat" },
            color = Muted,
            maxLines = 2,
            style = MaterialTheme.typography.bodySmall
        )
        // The phone line is added only when the text is not blank, so the card gets shorter for
        // stores without a phone number.
        if (store.optText("phone").isNotBlank()) {
            Text(store.optText("phone"), color = Muted, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(13.dp))
        HorizontalDivider(color = Color(0xFFE7EEEA))
        Spacer(Modifier.height(12.dp))
        // Coordinates must be present and within valid latitude/longitude ranges.
        val hasLocation = lat != null && lng != null && lat in -90.0..90.0 && lng in -180.0..180.0
        // The lambda is remembered against the location inputs and the context, so it is rebuilt
        // only when one of these changes. The store object is not a key because the lambda never
        // reads it.
        val openMap = remember(hasLocation, context, lat, lng) {
            {
                // When hasLocation is false the lambda does nothing. The !! below depends on
                // hasLocation having already ruled out null for both values.
                if (hasLocation) {
                    try {
                        context.startActivity(MapRouting.mapIntentFor(lat!!, lng!!))
                    } catch (e: Exception) {
                        context.toast("Gagal membuka peta: ${e.localizedMessage ?: MapRouting.androidLocationShareUri(lat!!, lng!!)}")
                    }
                }
            }
        }
        // The form coordinates come from the record's own latitude and longitude text, not from
        // the lat and lng arguments. gpsInfo and error are cleared so that the form does not show
        // messages left over from an earlier edit. The editing flag is set only after every field
        // has been filled.
        val startEdit = {
            editId.intValue = store.optInt("id")
            name.value = store.optText("name")
            address.value = store.optText("address")
            phone.value = store.optText("phone")
            tier.value = store.optText("tier")
            latitude.value = store.optText("latitude")
            longitude.value = store.optText("longitude")
            gpsInfo.value = ""
            error.value = ""
            editing.value = true
        }
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // maxWidth is measured inside the card's 15dp padding. A card 440dp wide gives 410dp
            // here, which is below 430, so the stacked layout is used.
            if (maxWidth < 430.dp) {
                // Layar kecil: susun tombol vertikal agar tidak rebutan ruang.
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // enabled follows hasLocation, so a store without valid coordinates shows a
                    // disabled button, and openMap checks the same condition again.
                    OutlinedButton(
                        onClick = openMap,
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        enabled = hasLocation,
                        shape = RoundedCornerShape(14.dp)
                    ) {
                        Icon(Icons.Rounded.Map, null); Spacer(Modifier.width(8.dp))
                        Text("Buka Maps", fontWeight = FontWeight.SemiBold)
                    }
                    // Edit and the status button each take weight 1f, so each gets half of the row
                    // below the full-width map button.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(
                            onClick = startEdit,
                            modifier = Modifier.weight(1f).height(52.dp),
                            shape = RoundedCornerShape(14.dp)
                        ) { Icon(Icons.Rounded.Edit, null); Spacer(Modifier.width(8.dp)); Text("Edit", fontWeight = FontWeight.Bold) }
                        // Tapping only stores the record in pendingStatus. Any change of active
                        // state is left to the code that reads that state.
                        MqButton(
                            text = if (active) "Nonaktif" else "Aktifkan",
                            onClick = { pendingStatus.value = store },
                            modifier = Modifier.weight(1f).height(52.dp),
                            leading = if (active) Icons.Rounded.PauseCircle else Icons.Rounded.PlayCircle
                        )
                    }
                }
            } else {
                // In the wide layout all three buttons share one row with equal weight. The labels
                // are shorter and limited to one line so they fit in a third of the width.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = openMap,
                        modifier = Modifier.weight(1f).height(48.dp),
                        enabled = hasLocation,
                        shape = RoundedCornerShape(14.dp)
                    ) {
                        Icon(Icons.Rounded.Map, null); Spacer(Modifier.width(6.dp))
                        Text("Peta", maxLines = 1, fontWeight = FontWeight.SemiBold)
                    }
                    OutlinedButton(
                        onClick = startEdit,
                        modifier = Modifier.weight(1f).height(48.dp),
                        shape = RoundedCornerShape(14.dp)
                    ) { Icon(Icons.Rounded.Edit, null); Spacer(Modifier.width(6.dp)); Text("Edit", maxLines = 1, fontWeight = FontWeight.Bold) }
                    MqButton(
                        text = if (active) "Nonaktif" else "Aktifkan",
                        onClick = { pendingStatus.value = store },
                        modifier = Modifier.weight(1f).height(48.dp),
                        leading = if (active) Icons.Rounded.PauseCircle else Icons.Rounded.PlayCircle
                    )
                }
            }
        }
    }
}
