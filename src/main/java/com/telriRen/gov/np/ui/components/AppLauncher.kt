/*
 * Shows a modal bottom sheet where the user can search launcher apps and open one from a
 * four-column grid of icon tiles. AppLauncherSheet loads the app list and the recent ids from
 * Launcher. It filters the list by the typed query on every recomposition and lays out Header and
 * Tile items in a LazyVerticalGrid. Tapping a tile first calls onDismiss and then passes the app
 * and router to Launcher.open.
 */
package com.telriRen.gov.np.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.Tokens

/**
 * Bottom sheet with a searchable grid of all launcher apps. While the query is
 * blank, recently opened apps are listed above the full grid.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppLauncherSheet(router: Router, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // skipPartiallyExpanded = true makes the sheet open straight to full height, with no half-open
    // stop.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // remember has no keys, so the list is loaded once while the sheet stays composed; later
    // changes from Launcher.apps are not seen until it is composed again.
    val all = remember { Launcher.apps(ctx) }
    // Loaded once in the same way, so the recent order stays fixed while the sheet is shown.
    val recentIds = remember { Launcher.recent(ctx) }
    var q by remember { mutableStateOf("") }
    // The query is trimmed before matching, so "  map " is matched as "map". A query of only
    // spaces counts as blank and shows every app.
    val shown = if (q.isBlank()) all else all.filter { it.matches(q.trim()) }
    // Recent ids that no longer resolve to an app are skipped.
    val recent = if (q.isBlank()) recentIds.mapNotNull { id -> all.firstOrNull { it.id == id } } else emptyList()

    // Both tile sections share this handler, which calls onDismiss before Launcher.open.
    fun go(a: LauncherApp) {
        onDismiss()
        Launcher.open(ctx, router, a)
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        containerColor = Tokens.bgScreen,
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(Tokens.bgSurface)
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.Search, null, Modifier.size(20.dp), tint = Tokens.text2)
                Spacer(Modifier.width(8.dp))
                Box(Modifier.weight(1f)) {
                    // The placeholder shows only while q is exactly empty. A query of spaces hides
                    // it even though the full list is still shown.
                    if (q.isEmpty()) {
                        Text(
                            nl(
                                "Search apps",
                                "\u090f\u092a \u0916\u094b\u091c\u094d\u0928\u0941\u0939\u094b\u0938\u094d",
                                "\u0910\u092a \u0916\u094b\u091c\u0947\u0902",
                            ),
                            color = Tokens.text3,
                            fontSize = 15.sp,
                        )
                    }
                    BasicTextField(
                        value = q,
                        onValueChange = { q = it.take(40) },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = Tokens.text, fontSize = 15.sp),
                        singleLine = true,
                        cursorBrush = SolidColor(Tokens.primary),
                    )
                }
            }
            // The height cap of 560 dp bounds the grid, and longer lists scroll inside the sheet.
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                modifier = Modifier.fillMaxWidth().heightIn(max = 560.dp),
                contentPadding = PaddingValues(top = 12.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The recent section appears only when the query is blank and at least one recent
                // id still resolves. Its headers span all four columns.
                if (recent.isNotEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) { Header("Recent") }
                    // An app can appear in both sections, and the grid needs unique keys. An app
                    // with id x gets key "r-x" here and "x" in the full list.
                    items(recent, key = { "r-" + it.id }) { a -> Tile(a) { go(a) } }
                    item(span = { GridItemSpan(maxLineSpan) }) { Header("All apps") }
                }
                // The full or filtered list always follows, and recent apps are not removed from
                // it.
                items(shown, key = { it.id }) { a -> Tile(a) { go(a) } }
                // The message shows when filtering leaves no match, or when Launcher.apps returned
                // nothing.
                if (shown.isEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text("No apps found", color = Tokens.text3, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

@Composable
internal fun Header(t: String) {
    // A section label placed above tiles, with a little top padding to separate it from the row
    // before.
    Text(
        t,
        Modifier.padding(top = 4.dp),
        color = Tokens.text2,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun Tile(a: LauncherApp, onClick: () -> Unit) {
    val label = a.label
    // clip comes before clickable so the ripple stays inside the rounded shape. The padding comes
    // after, so it lies inside the touch area.
    Column(
        Modifier.clip(Tokens.r2).clickable(onClick = onClick).padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(52.dp).clip(RoundedCornerShape(16.dp)).background(Tokens.primaryTint),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is looked up from the app's material field through Launcher.icon and tinted
            // with the primary colour.
            Icon(Launcher.icon(a.material), null, Modifier.size(26.dp), tint = Tokens.primary)
        }
        Spacer(Modifier.height(6.dp))
        // Long labels wrap to at most two centred lines and are then cut with an ellipsis.
        Text(
            label,
            Modifier.padding(horizontal = 2.dp),
            color = Tokens.text,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
