/*
 * Shows the signed-in user's stored files as a scrollable list under a row of summary tiles.
 * VaultScreen fetches the file list for the current user id and holds it in remembered state. It
 * maps each file to a VaultItem that VaultRow draws, while VaultStat draws the tiles. A failed
 * fetch leaves the current list in place and adds an error line above it. The private items
 * extension lets the LazyColumn take a plain list.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.OfficeFormats
import com.telriRen.gov.np.mail.ui.relTime
import com.telriRen.gov.np.ui.components.BottomNav
import com.telriRen.gov.np.ui.components.GlobalTopBar
import com.telriRen.gov.np.ui.components.StatusBar
import com.telriRen.gov.np.ui.theme.Tokens

@Composable
fun VaultScreen(router: Router) {
    // The user's vault files (GET /v1/vault), newest first.
    var files by remember { mutableStateOf<List<Api.VaultFile>>(emptyList()) }
    // Only a later successful fetch clears this flag, so the message stays until the effect runs
    // again and succeeds.
    var loadFailed by remember { mutableStateOf(false) }
    // Keyed on router.userId, so the fetch runs when the screen first composes and again whenever
    // the user id changes.
    LaunchedEffect(router.userId) {
        runCatching { Api.vaultList(router.userId) }
            .onSuccess { all -> loadFailed = false; files = all.sortedByDescending { it.created_at_ms } }
            .onFailure { loadFailed = true }
    }
    // Rebuilt from files on each recomposition. A mime type starting with "image/" gets the image
    // icon, and any other type gets the document icon. The mime string becomes the subtitle,
    // relTime gives the timestamp and OfficeFormats.formatSize gives the size text.
    val vaultItems = files.map {
        VaultItem(it.name, it.mime, relTime(it.created_at_ms), if (it.mime.startsWith("image/")) Icons.Outlined.Image else Icons.Outlined.Description, OfficeFormats.formatSize(it.size_bytes))
    }
    Column(Modifier.fillMaxSize()) {
        StatusBar()
        // The bar's own account menu leads to the profile and settings.
        GlobalTopBar("Vault", "On-device · device-locked")
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            VaultStat(vaultItems.size.toString(), "Items", Modifier.weight(1f))
            // Total bytes divided by 1,048,576, shown with one decimal. For example, 3,145,728
            // bytes shows as 3.0. String.format uses the default locale, so the decimal separator
            // can differ between devices.
            VaultStat("%.1f".format(files.sumOf { it.size_bytes } / 1_048_576.0), "MB used", Modifier.weight(1f))
            // This value is a fixed string and is not computed from the files.
            VaultStat("100%", "Encrypted", Modifier.weight(1f), success = true)
        }
        HorizontalDivider(thickness = 0.5.dp, color = Tokens.border)
        if (loadFailed) {
            Text(
                "Couldn't load the vault. Check your connection and reopen this screen.",
                color = Tokens.text2,
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            )
        }
        // weight(1f) gives the list whatever height the stats and bottom bar leave, which keeps
        // BottomNav at the bottom of the screen.
        LazyColumn(Modifier.weight(1f)) { items(vaultItems) { VaultRow(it) } }
        BottomNav("")
    }
}

@Composable
private fun VaultStat(value: String, label: String, modifier: Modifier = Modifier, success: Boolean = false) {
    // The clip comes before the background so the fill follows the Tokens.rCard shape. The padding
    // comes after the background so the fill also covers the padded area.
    Column(modifier.clip(Tokens.rCard).background(Tokens.bgTile).padding(horizontal = 12.dp, vertical = 10.dp)) {
        Text(value, color = if (success) Tokens.success else Tokens.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(label, color = Tokens.text2, fontSize = 11.sp)
    }
}

@Composable
private fun VaultRow(item: VaultItem) {
    Column {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The border uses the same 8 dp shape as the clip, so the outline matches the rounded
            // tile.
            Box(
                Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Tokens.bgTile)
                    .border(0.5.dp, Tokens.border, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // A null contentDescription marks the icon as decorative, so accessibility
                // services skip it and read the title text instead.
                Icon(item.icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = Tokens.info)
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the title and subtitle all the remaining width, which pushes the
            // timestamp and size column to the right edge.
            Column(Modifier.weight(1f)) {
                Text(item.title, color = Tokens.text, fontSize = 13.5.sp, fontWeight = FontWeight.Medium)
                Text(item.subtitle, color = Tokens.text2, fontSize = 11.5.sp)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(item.timestamp, color = Tokens.text3, fontSize = Tokens.tMono)
                Text(item.size, color = Tokens.text3, fontSize = Tokens.tMono)
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = Tokens.border)
    }
}

// Adds one lazy item per list element, rendered by the given content.
private fun <T> LazyListScope.items(list: List<T>, content: @Composable (T) -> Unit) {
    // Each element gets its own item call with no key, so Compose identifies rows by their
    // position in the list.
    for (element in list) {
        item { content(element) }
    }
}
