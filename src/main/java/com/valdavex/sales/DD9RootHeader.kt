/*
 * Draws the app's top header row: a framed brand logo, the app title with a subtitle picked from
 * the active tab, and printer and profile icon buttons. The caller owns both MutableState holders.
 * The subtitle reads tab.value, so it recomposes whenever the tab changes. The buttons only write
 * to these holders, leaving navigation and dialog display to whatever code observes them.
 */
package com.valdavex.sales

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Called by MainActivity as the main screen's top bar.
 */
@Composable
internal fun DD9RootHeader(
    tab: MutableState<String>,
    showProfileDialog: MutableState<Boolean>
) {
    // Header: logo DD9, judul aplikasi dengan nama menu aktif, tombol printer dan profil.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .heightIn(min = 58.dp)
            .padding(start = 16.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Clipping comes before background so the Surface fill takes the rounded corners. Padding
        // comes after it, so the fill covers the whole 60x34dp box while the image gets only
        // 50x24dp.
        Box(
            modifier = Modifier
                .size(width = 60.dp, height = 34.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Surface)
                .padding(5.dp),
            contentAlignment = Alignment.Center
        ) {
            // Fit keeps the drawable's aspect ratio inside the 50x24dp area, so it may leave empty
            // bands rather than crop.
            Image(
                painter = painterResource(id = R.drawable.dd9_brand),
                contentDescription = "DD9",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
        Spacer(modifier = Modifier.width(10.dp))
        // weight(1f) gives this column all width left after the logo, the 10dp spacer and both
        // icon buttons, which pushes the buttons to the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "DD9 Mobile",
                color = Navy,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            // Subjudul: nama menu aktif
            val menuTitle = when (tab.value) {
                "home" -> "Beranda"
                "route" -> "Rute Perjalanan"
                "visit" -> "Kunjungan"
                "history" -> "Riwayat Kunjungan"
                "returns" -> "Retur"
                "report" -> "Laporan"
                "attendance" -> "Absensi Kendaraan"
                "stores" -> "Kelola Toko"
                "printer" -> "Pengaturan Printer"
                else -> "DD9 Mobile"
            }
            // A tab value not in the list falls back to "DD9 Mobile", repeating the title.
            // maxLines = 1 keeps long names from growing the header past its 58dp minimum.
            Text(
                text = menuTitle,
                color = Muted,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall
            )
        }
        // Setting the tab also changes the subtitle to "Pengaturan Printer" on the next
        // recomposition.
        IconButton(onClick = { tab.value = "printer" }) {
            Icon(Icons.Rounded.Print, contentDescription = "Printer")
        }
        // This only ever sets the flag to true; resetting it is left to the code that shows the
        // dialog.
        IconButton(onClick = { showProfileDialog.value = true }) {
            Icon(Icons.Rounded.Settings, contentDescription = "Profil")
        }
    }
}
