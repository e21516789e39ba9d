/*
 * Renders the action panel for one store record as four buttons: edit the store's data, set or
 * change its GPS point, open the map, and switch its active status. A BoxWithConstraints reads the
 * available width and chooses between one stacked column and two rows of paired buttons. Both
 * branches build the same four buttons with the same handlers. The edit, pin and status handlers
 * come from editStoreAction, pinLocationAction and toggleStatusAction, which receive the caller's
 * mutable state holders directly.
 */
package com.valdavex.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.PinDrop
import androidx.compose.material.icons.rounded.ToggleOff
import androidx.compose.material.icons.rounded.ToggleOn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONObject

/**
 * Callers pass hoisted state holders rather than plain values. This function reads only hasPoint
 * and active itself and forwards every mutable holder unchanged to the action builders.
 */
@Composable
internal fun StoreManagementBoxContent(
    store: JSONObject,
    hasPoint: Boolean,
    openMap: () -> Unit,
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
) = BoxWithConstraints {
    // Narrow screens stack all buttons; wider ones pair them in two rows.
    if (maxWidth < 290.dp) {
        // Below 290dp each button fills the full width; at 280dp, for example, all four buttons
        // are 280dp wide with 9dp gaps between them.
        Column(verticalArrangement = Arrangement.spacedBy(9.dp), horizontalAlignment = Alignment.Start) {
            StoreActionButton(
                label = "Ubah Data",
                icon = Icons.Rounded.Edit,
                onClick = remember(store) {
                    // The action builder runs during composition and its result becomes the click
                    // handler. The result is cached until a different store object arrives, so
                    // recompositions keep the same handler.
                    editStoreAction(store, editId, name, address, phone, tier, latitude, longitude, gpsInfo, error, editing)
                },
                modifier = Modifier.fillMaxWidth(),
                primary = true
            )
            StoreActionButton(
                label = if (hasPoint) "Ubah Titik GPS" else "Atur Titik GPS",
                icon = Icons.Rounded.PinDrop,
                onClick = remember(store) {
                    pinLocationAction(store, editId, name, address, phone, tier, latitude, longitude, gpsInfo, error, editing)
                },
                modifier = Modifier.fillMaxWidth()
            )
            // The map button stays disabled while hasPoint is false, and openMap is passed through
            // exactly as the caller gave it.
            StoreActionButton(
                label = "Lihat Peta",
                icon = Icons.Rounded.Map,
                onClick = openMap,
                modifier = Modifier.fillMaxWidth(),
                enabled = hasPoint
            )
            // The label and icon follow the current status: an active store shows the off toggle,
            // and an inactive store shows the on toggle.
            StoreActionButton(
                label = if (active) "Nonaktifkan" else "Aktifkan",
                icon = if (active) Icons.Rounded.ToggleOff else Icons.Rounded.ToggleOn,
                onClick = remember(store) { toggleStatusAction(store, pendingStatus) },
                modifier = Modifier.fillMaxWidth(),
                inactiveState = active
            )
        }
    } else {
        // At 290dp or more, each row splits its width evenly between two buttons; at 300dp each
        // button gets (300 - 9) / 2 = 145.5dp.
        Column(verticalArrangement = Arrangement.spacedBy(9.dp), horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                StoreActionButton(
                    label = "Ubah Data",
                    icon = Icons.Rounded.Edit,
                    onClick = remember(store) {
                        editStoreAction(store, editId, name, address, phone, tier, latitude, longitude, gpsInfo, error, editing)
                    },
                    modifier = Modifier.weight(1f),
                    primary = true
                )
                // This branch uses shorter labels than the stacked branch because each button has
                // only half the row's width.
                StoreActionButton(
                    label = if (hasPoint) "Ubah Titik" else "Titik GPS",
                    icon = Icons.Rounded.PinDrop,
                    onClick = remember(store) {
                        pinLocationAction(store, editId, name, address, phone, tier, latitude, longitude, gpsInfo, error, editing)
                    },
                    modifier = Modifier.weight(1f)
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                StoreActionButton(
                    label = "Lihat Peta",
                    icon = Icons.Rounded.Map,
                    onClick = openMap,
                    modifier = Modifier.weight(1f),
                    enabled = hasPoint
                )
                // This is the same status toggle as in the stacked branch: toggleStatusAction
                // receives the store and pendingStatus, and the handler is cached per store.
                StoreActionButton(
                    label = if (active) "Nonaktifkan" else "Aktifkan",
                    icon = if (active) Icons.Rounded.ToggleOff else Icons.Rounded.ToggleOn,
                    onClick = remember(store) { toggleStatusAction(store, pendingStatus) },
                    modifier = Modifier.weight(1f),
                    inactiveState = active
                )
            }
        }
    }
}
