/*
 * Builds the apps grid screen from three fixed tile lists and decides what a tap on each tile
 * does. AppsScreen lays out the lists in this order: NATIVE_TILES under a full-width header, then
 * INTERNAL_TILES with no header of their own, then EXTERNAL_TILES under a second header, then a
 * bottom spacer. Every tile is drawn by Tile. A native tap dispatches on the tile id to a Router
 * method or screen, an internal tap opens the tile url in the router's web pane, and an external
 * tap hands the url to the system as a view intent. findMiniApp lets other code look up an
 * internal tile by id.
 */
package com.telriRen.gov.np.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Assignment
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.l10n
import com.telriRen.gov.np.smsimport.smsImportIcon
import com.telriRen.gov.np.ui.components.GlobalTopBar
import com.telriRen.gov.np.ui.notes.NotesIcons
import com.telriRen.gov.np.ui.theme.Tokens

/**
 * Web tiles opened inside the app, and each one has a non-blank url, so every tap reaches
 * openWebPane. findMiniApp searches these ids and returns the first match in list order, so a
 * duplicated id would hide every later tile with the same id.
 */
private val INTERNAL_TILES = listOf(
    AppTile("search",    "Search", "DigiNepal + the web",   Icons.Filled.Search,         Color(0xFF1F3A2E), "https://apps.example/search"),
    AppTile("qc",        "Groceries", "Fresh, 25 min",      AppTileIcons.Groceries, Color(0xFF16A34A), "https://apps.example/#/v2/qc"),
    AppTile("market",    "Marketplace", "Homes · vehicles · more", AppTileIcons.Marketplace, Color(0xFFE11D48), "https://apps.example/next/market"),
    AppTile("places",    "Places & Plan", "Discover Nepal",  AppTileIcons.Places, Color(0xFF0D9488), "https://apps.example/#/v2/places"),
    AppTile("hotels",    "Hotels", "Stay in Nepal",          AppTileIcons.Hotels, Color(0xFFB45309), "https://apps.example/#/v2/hotels"),
    AppTile("flights",   "Flights", "Search + book",         AppTileIcons.Flights, Color(0xFF0EA5E9), "https://apps.example/#/v2/flights"),
    AppTile("docs",      "Docs", "Word · Sheet · Slide",     AppTileIcons.Docs, Color(0xFF4B32A2), "https://apps.example/#/v2/docs")
)

/** The in-app web tile (mini app) with this id, or null when the grid has none. */
internal fun Router.findMiniApp(id: String): AppTile? = INTERNAL_TILES.firstOrNull { it.id == id }

// Apps native to this Android build.
private val NATIVE_TILES = listOf(
    AppTile("mail",      "Mail",    "@apps.example",        Icons.Filled.Mail,   Color(0xFF0E5F3D), ""),
    AppTile("notes",     "Notes",   "Private, encrypted",   NotesIcons.notes,    Color(0xFF0E5F3D), ""),
    AppTile("today",     "Today",   "Your day at a glance", NotesIcons.today,    Color(0xFF1A1A1A), ""),
    AppTile("map",       "Map",     "Where you are · speed", Icons.Filled.Map,   Color(0xFF0D9488), ""),
    AppTile("ai",        "AI",      "Ask · write · translate", Icons.Filled.AutoAwesome, Color(0xFF6D28D9), ""),
    AppTile("workspace", "Workspace", "Budgets · tasks",    Icons.Outlined.Description, Color(0xFF4A3AA7), ""),
    AppTile("digibot",   "DigiBot", "Log money in words",   Icons.Outlined.SmartToy, Color(0xFF0E5F3D), ""),
    *listOfNotNull(AppTile("smsimport", "SMS spends", "Bank SMS → finance", smsImportIcon, Color(0xFF0369A1), "")).toTypedArray(),
    AppTile("forms",     "Forms",   "Build · collect",      Icons.AutoMirrored.Outlined.Assignment, Color(0xFF0369A1), "https://apps.example/next/forms")
)

/**
 * Tiles that leave the app. Each url is parsed with Uri.parse and sent as ACTION_VIEW, so it must
 * be a uri that some installed activity can view, or the tap does nothing.
 */
private val EXTERNAL_TILES = listOf(
    AppTile("esewa",       "eSewa", "Digital wallet",          AppTileIcons.Wallet, Color(0xFF5CA943), "https://esewa.com.np"),
    AppTile("khalti",      "Khalti", "Digital wallet",         AppTileIcons.Card, Color(0xFF5C2F92), "https://khalti.com"),
    AppTile("imepay",      "IME Pay", "Wallet + transfer",     AppTileIcons.Transfer, Color(0xFFF13236), "https://www.imepay.com.np"),
    AppTile("nagarik",     "Nagarik App", "Third-party app",   AppTileIcons.IdCard, Color(0xFFC9212E), "https://nagarikapp.gov.np"),
    AppTile("ird",         "IRD Nepal", "Tax + e-PAN",         AppTileIcons.Receipt, Color(0xFF195FB1), "https://ird.gov.np"),
    AppTile("license",     "License", "Vehicle + smart-card",  AppTileIcons.Car, Color(0xFF8A2BE2), "https://dotm.gov.np"),
    AppTile("nea",         "NEA", "Pay electricity",           AppTileIcons.Bolt, Color(0xFFFAB824), "https://nea.org.np"),
    AppTile("kukl",        "KUKL", "Pay water bill",           AppTileIcons.Drop, Color(0xFF0E85CE), "https://kathmanduwater.org"),
    AppTile("hamropatro",  "Hamro Patro", "Nepali calendar",   AppTileIcons.Calendar, Color(0xFFE14C2F), "https://hamropatro.com")
)

/** Apps grid. */
@Composable
fun AppsScreen(router: Router) {
    // Read here during composition because the click lambdas below run outside composition and
    // cannot read LocalContext themselves.
    val ctx = LocalContext.current
    Column(
        Modifier
            .fillMaxSize()
            .background(Tokens.bgScreen),
    ) {
        // Back does not pop a stack. It jumps to whatever screen router.appsReturn holds at the
        // moment of the tap.
        GlobalTopBar(
            title = l10n("Apps"),
            onBack = { router.go(router.appsReturn) }
        )

        // Adaptive columns fit as many cells of at least 108 dp as the width allows. For example,
        // a 411 dp screen minus 24 dp of padding leaves 387 dp, and (387 + 14) / (108 + 14) gives
        // 3 columns, each (387 − 2×14) / 3 ≈ 120 dp wide.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 108.dp),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // ── Native apps ──
            item(span = { GridItemSpan(maxLineSpan) }) { SectionHeader("Native apps") }
            // Tiles appear in list order, so reordering NATIVE_TILES reorders the grid. The tap
            // branches are keyed by id, not by position.
            items(NATIVE_TILES) { t ->
                Tile(t) {
                    // Branches are matched by tile id, so an id here must equal one in
                    // NATIVE_TILES. A tile whose id has no branch does nothing when tapped. Only
                    // "forms" routes by its own url; the others open their screens through the router and
                    // ignore their empty url.
                    when (t.id) {
                        "mail" -> router.openMail()
                        "notes" -> router.openNotes()
                        "today" -> router.go(Screen.Today)
                        "map" -> router.go(Screen.Map)
                        "ai" -> router.go(Screen.Ai)
                        "workspace" -> router.openWorkspace()
                        "smsimport" -> router.openSmsImport()
                        "digibot" -> router.openDigiBot()
                        "forms" -> router.openWebPane(t.url, t.title)
                    }
                }
            }

            // ── Internal web apps, opened in the in-app browser ──
            items(INTERNAL_TILES) { t ->
                Tile(t) {
                    // With this check, a tile whose url is blank does nothing when tapped instead
                    // of opening an empty pane.
                    if (t.url.isNotBlank()) {
                        // The tile title, untranslated, is passed on as the pane title, while the
                        // label on the tile itself goes through l10n.
                        router.openWebPane(t.url, t.title)
                    }
                }
            }

            // ── External apps ──
            item(span = { GridItemSpan(maxLineSpan) }) { SectionHeader("Connect to other Apps") }
            // Each tap builds a new intent from the tile url, and nothing is kept between taps.
            items(EXTERNAL_TILES) { t ->
                Tile(t) {
                    // startActivity throws when no activity can handle the intent. Catching
                    // Exception turns that failure, and any other, into a tap with no visible
                    // effect.
                    try {
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity run even when ctx is not an
                        // Activity, and it starts the target in its own task.
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(t.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        ctx.startActivity(i)
                    } catch (e: Exception) { /* swallow */ }
                }
            }

            // maxLineSpan makes the spacer take a whole row whatever the column count, which keeps
            // the last row of tiles off the bottom edge.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}

/**
 * Label for the full-width section rows, in the same Tokens.text2 colour as tile subtitles. Its
 * text is shown as given, without l10n.
 */
@Composable
private fun SectionHeader(text: String) {
    Text(
        text = text,
        color = Tokens.text2,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 4.dp, bottom = 2.dp)
    )
}

/**
 * Draws one tile as a column: a rounded square filled with the accent colour holding a white icon,
 * then a title line and a subtitle line. clickable is applied before padding, so the padded area
 * and both labels all respond to a tap.
 */
@Composable
private fun Tile(tile: AppTile, onClick: () -> Unit) {
    Column(
        Modifier
            .clickable { onClick() }
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Shadow is applied before background, so the shadow sits behind the filled shape. Both
        // use the same 18 dp corner radius so the shadow follows the outline, and clip = false
        // leaves the contents unclipped.
        Box(
            modifier = Modifier
                .size(62.dp)
                .shadow(elevation = 6.dp, shape = RoundedCornerShape(18.dp), clip = false)
                .background(color = tile.accent, shape = RoundedCornerShape(18.dp)),
            contentAlignment = Alignment.Center
        ) {
            // The white tint replaces every colour in the vector, so any icon reads against any
            // accent. contentDescription is null because the title text below names the tile.
            Image(
                painter = rememberVectorPainter(image = tile.icon),
                contentDescription = null,
                colorFilter = ColorFilter.tint(Color.White),
                modifier = Modifier.size(28.dp)
            )
        }
        Spacer(Modifier.height(6.dp))
        // Title and subtitle pass through l10n at display time, which receives the English strings
        // written in the tile lists. Both are cut to one line with an ellipsis, so long
        // translations are shortened rather than wrapped.
        Text(
            text = l10n(tile.title),
            color = Tokens.text,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The subtitle is set smaller, at 10 sp, and in the secondary text colour, so it ranks
        // below the 12 sp title.
        Text(
            text = l10n(tile.subtitle),
            color = Tokens.text2,
            fontSize = 10.sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
