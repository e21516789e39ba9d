/*
 * The home tab: a greeting with the open shift, today's figures and the main menu.
 */
package com.valdavex.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun HomePage(user: JSONObject?, dashboard: JSONObject?, shift: JSONObject?, onOpen: (String) -> Unit, onRefresh: () -> Unit) {
    // All content comes from the parameters. Nothing loads here; refreshing is left to onRefresh.
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            PageCard {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // With no user yet, or a user without a name, the greeting reads just
                        // "Halo, ".
                        Text("Halo, ${user?.optText("name").orEmpty()}", color = Navy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                        Text(user?.optText("branch_name").orEmpty(), color = Muted, style = MaterialTheme.typography.bodySmall)
                        // A null shift gives the "no shift" line. Otherwise vehicle and start time
                        // come through optText, so missing fields show as empty text.
                        Text(
                            if (shift == null) "Belum ada shift berjalan" else "Shift berjalan • ${shift.optText("vehicle")} sejak ${shift.optText("started")}",
                            color = Teal, style = MaterialTheme.typography.labelMedium
                        )
                    }
                    IconButton(onClick = onRefresh) { Icon(Icons.Rounded.Refresh, "Muat ulang", tint = Navy) }
                }
            }
        }
        // stats is null when dashboard is null or has no "stats" object, so HomePageItemContent
        // must cope with both being absent.
        item { with(HomePageItemContent(dashboard, dashboard?.optJSONObject("stats"))) { Content() } }
        // Menu entries report their choice as a string through onOpen.
        item { with(MenuSection(onOpen)) { Content() } }
    }
}
