/*
 * Draws the marketplace as one screen driven by two values: a mode that picks between the hub home
 * and a property or vehicle browse list, and an open listing id that lays a detail view over
 * either one. MarketScreen owns both values and passes setters down, so MarketHome and MarketList
 * only report a chosen mode or listing id upward, and MarketDetail only reports that it should
 * close. Data comes from MarketApi calls made inside LaunchedEffect blocks or a remembered
 * coroutine scope. Both the trending list and the browse results pass through visibleListing
 * before ListingRow draws them. Posting, filters, managing one's own listing and the video tour
 * open in a web pane through the router instead of being drawn here.
 */
package com.telriRen.gov.np.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.ui.chat.BlockUserSheet
import com.telriRen.gov.np.ui.chat.ReportContentSheet
import com.telriRen.gov.np.ui.chat.ReportTarget
import com.telriRen.gov.np.ui.components.GlobalTopBar
import com.telriRen.gov.np.ui.theme.Tokens
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Shared warning text, shown by SafetyNote on both the home hub and the listing detail.
 */
private const val SAFETY = "Never pay an advance or booking fee before you have seen " +
    "the property or vehicle in person and checked the original documents."

// ── Formatting helpers ─────────────────────────────────────────────────────────

fun mkHuman(s: String) =
    s.replace('_', ' ').replace('-', ' ').replaceFirstChar { it.uppercase() }

/**
 * Turns one attrs value into display text, or null so the caller skips the row. An array joins the
 * contents of its primitive elements, each humanised: ["tap", "tanker"] gives "Tap, Tanker". A
 * JsonObject returns null.
 */
private fun attrText(e: JsonElement?): String? {
    if (e == null) return null
    // Elements that are not primitives are dropped by mapNotNull instead of failing the whole
    // array.
    if (e is JsonArray) return e.mapNotNull { (it as? JsonPrimitive)?.content }.joinToString(", ") { mkHuman(it) }
    if (e is JsonPrimitive) {
        // booleanOrNull and doubleOrNull parse the primitive's content, so a quoted "true" or "12"
        // is treated the same as a bare true or 12.
        e.booleanOrNull?.let { return if (it) "Yes" else "No" }
        // Example: 3.0 gives "3" and 2.5 gives "2.5".
        e.doubleOrNull?.let {
            // Whole numbers are shown without a trailing ".0"
            return if (it % 1.0 == 0.0) it.toLong().toString() else it.toString()
        }
        // Any other primitive, such as "semi_furnished", is humanised to "Semi furnished".
        return mkHuman(e.content)
    }
    return null
}

/**
 * Returns to the default "home" branch whenever mode is anything other than "property" or
 * "vehicle".
 */
@Composable
fun MarketScreen(router: Router) {
    // Holds "home", or whatever mode a hub tile passed up. Only "property" and "vehicle" switch
    // the body to a browse list.
    var mode by remember { mutableStateOf("home") }
    // Id of the listing shown in the detail overlay. Null means no overlay is shown.
    var openId by remember { mutableStateOf<String?>(null) }

    // Back is only taken over while there is something to unwind. It closes the overlay first,
    // then returns to home. On home with no overlay it is disabled, so back falls through to the
    // rest of the app.
    BackHandler(enabled = openId != null || mode != "home") {
        when {
            openId != null -> openId = null
            else -> mode = "home"
        }
    }

    // The overlay is drawn after the body inside one Box, so it sits on top. The body stays
    // composed underneath, which keeps a list's filters and results when the detail is closed.
    Box(modifier = Modifier.fillMaxSize().background(Tokens.bgScreen)) {
        when (mode) {
            "property", "vehicle" -> MarketList(
                router, mode, onBack = { mode = "home" }, onOpen = { openId = it },
            )
            else -> MarketHome(router, onMode = { mode = it }, onOpen = { openId = it })
        }
        // The listing detail is drawn over the whole market screen.
        openId?.let { id ->
            MarketDetail(router = router, id = id, onClose = { openId = null })
        }
    }
}

// ── Local top bar ──────────────────────────────────────────────────────────────

@Composable
private fun TopBar(title: String, onBack: () -> Unit, action: @Composable (() -> Unit)? = null) {
    // Wraps GlobalTopBar so that callers can pass one optional action. A null action leaves the
    // actions slot empty.
    GlobalTopBar(title = title, onBack = onBack, actions = { action?.invoke() })
}

// ── Marketplace home ────────────────────────────────────────────────────────────

@Composable
private fun MarketHome(router: Router, onMode: (String) -> Unit, onOpen: (String) -> Unit) {
    // MarketHome leaves composition while a browse list is open. These values are therefore lost
    // on the way out, and the home data is fetched again on return.
    var home by remember { mutableStateOf<MarketApi.Home?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the load runs once each time the home enters composition. Any exception
    // becomes a fixed message, and home stays null.
    LaunchedEffect(Unit) {
        runCatching { MarketApi.home() }
            .onSuccess { home = it }
            .onFailure { err = "The marketplace could not be loaded." }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Back from the hub goes to the Apps screen instead of popping, because MarketScreen's
        // BackHandler is disabled on home.
        TopBar("Marketplace", onBack = { router.go(Screen.Apps) }) {
            // Posting is not drawn natively. It opens the market post page in a web pane.
            TextButton(onClick = { router.openWebPane(MarketApi.web("/market/post"), title = "Post an ad") }) {
                Text("Free posting",
                        color = Tokens.primary,
                        style = MaterialTheme.typography.labelMedium.copy(shadow = Shadow(Tokens.bgScreen.copy(0.7f), blurRadius = 8f))
                    )
            }
        }
        // Adaptive columns fit as many 104dp cells as the width allows. On a 360dp screen, 336dp
        // remain after padding, and (336 + 10) / (104 + 10) rounds down to 3 columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 104.dp),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Hub tiles
            val tiles = home?.tiles.orEmpty()
            // While home is null or failed, tiles is empty, so the grid shows only the error,
            // safety and payment items.
            items(tiles) { t ->
                val mart = router.findMiniApp("mart")
                // Drawable name looked up for each tile mode. Any unknown mode, including
                // "market", gets the cart icon.
                val icon: String = when (t.mode) {
                    "property" -> "ic_home"
                    "vehicle" -> "ic_bike"
                    "post" -> "ic_edit"
                    else -> "ic_cart" // market -> "Browse all"
                }
                // Tint applied to the icon drawable. It has no effect on the emoji fallback.
                val tint: Color = when (t.mode) {
                    "property" -> Tokens.success
                    "vehicle" -> Tokens.danger
                    "post" -> Tokens.warning
                    else -> Tokens.primary
                }
                // When the mart service is available, the "market" tile opens the Mart service;
                // otherwise it stays on Browse all.
                val onClick: () -> Unit = if (t.mode == "market" && mart != null) {
                    { router.openWebPane(mart.url, mart.title) }
                } else {
                    { onMode(t.mode) }
                }
                // Label and subtitle follow the same market-plus-mart condition as onClick, so a
                // tile never shows mart text while acting as Browse all.
                val label = if (t.mode == "market" && mart != null) mart.title else t.label
                // A subtitle can be null: for a market tile without a mart whose url is blank, no
                // subtitle line is drawn.
                val subtitle = if (t.mode == "market" && mart != null) {
                    mart.subtitle
                } else {
                    when (t.mode) {
                        "property" -> "Rent or sale"
                        "vehicle" -> "Cars & bikes"
                        "post" -> "Guided, FREE"
                        else -> "Broad marketplace".takeIf { t.url.isNotBlank() }
                    }
                }
                Column(
                    modifier = Modifier.clip(Tokens.rTile)
                        .background(Tokens.bgElevated)
                        .border(0.6.dp, Tokens.border, Tokens.rTile)
                        .clickable(onClick = onClick)
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The context is read inside the tile because the icon is resolved by name at
                    // composition time.
                    val ctx = LocalContext.current
                    // A null result means no drawable matched. The tile then shows its emoji, or a
                    // bullet when the emoji is blank.
                    val resId = MiniAppIconResolver.resolve(ctx, icon)
                    if (resId != null) {
                        Image(
                            painter = painterResource(resId),
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            colorFilter = ColorFilter.tint(tint),
                        )
                    } else {
                        // ifBlank keeps the icon area from collapsing when both the drawable and
                        // the emoji are missing.
                        Text(t.emoji.ifBlank { "•" }, fontSize = 22.sp)
                    }
                    Text(label,
                        color = Tokens.text,
                        style = MaterialTheme.typography.headlineMedium.copy(shadow = Shadow(Tokens.bgScreen.copy(0.7f), blurRadius = 8f)),
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                    subtitle?.let {
                        Text(it, color = Tokens.text3, fontSize = 10.sp, textAlign = TextAlign.Center, maxLines = 2)
                    }
                }
            }

            // Error banner, spanning the full width
            err?.let { e ->
                item(span = { GridItemSpan(maxLineSpan) }) {
                    // maxLineSpan stretches the banner across every adaptive column, whatever the
                    // current column count.
                    Text(e, color = Tokens.textInverse, fontSize = 12.sp,
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp)).background(Tokens.warning.copy(alpha = 0.8f))
                            .padding(10.dp))
                }
            }

            // Trending
            val trending = home?.trending
            // The header is tested against the unfiltered trending list, and the rows are filtered
            // afterwards.
            if (!trending.isNullOrEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text("Trending", color = Tokens.text,
                        style = MaterialTheme.typography.headlineMedium.copy(shadow = Shadow(Tokens.bgScreen.copy(0.7f), blurRadius = 8f)),
                        fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 6.dp))
                }
                // Hidden listings and listings from blocked sellers are dropped before rows are
                // built. Each kept row spans the full width, so trending reads as a list inside
                // the grid.
                val visibleTrending = trending.filter { visibleListing(it) }
                items(visibleTrending, span = { GridItemSpan(maxLineSpan) }) { l ->
                    ListingRow(l) { onOpen(l.id) }
                }
            }

            // The safety note and payment line are always appended, whether or not loading
            // succeeded.
            item(span = { GridItemSpan(maxLineSpan) }) { SafetyNote() }
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text("Payments on DigiNepal are coming soon.", color = Tokens.text2,
                    fontSize = 12.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
private fun SafetyNote() {
    Text(SAFETY, color = Tokens.text2, fontSize = 12.sp,
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp)).background(Tokens.warning.copy(alpha = 0.08f))
            .padding(10.dp))
}

// Listing row (thumb + details).
@Composable
internal fun ListingRow(l: MarketApi.Listing, onClick: () -> Unit) {
    // Vehicle example: year 2018, km_driven 45000 and fuel "petrol" give "2018 · 45,000 km ·
    // Petrol". Null fields are left out by listOfNotNull.
    val specs = if (l.vertical == "vehicle") {
        // "%,d" groups digits using the default locale's separator.
        listOfNotNull(l.year?.toString(), l.km_driven?.let { "%,d km".format(it) }, l.fuel?.let { mkHuman(it) })
            .joinToString(" · ")
    } else {
        // Property example: deal "rent", 3 beds and an area preferring bigha give "For rent · 3
        // bed · <bigha> B-K-D". Any deal other than "rent" reads "For sale", and 0 beds are
        // omitted.
        listOfNotNull(
            if (l.deal == "rent") "For rent" else "For sale",
            l.beds?.takeIf { it > 0 }?.let { "$it bed" },
            l.area?.let { if (it.preferred == "bigha") "${it.bigha} B-K-D" else "${it.ropani} R-A-P-D" },
        ).joinToString(" · ")
    }
    Row(modifier = Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(10.dp)).background(Tokens.bgSurface)
        .border(0.5.dp, Tokens.border, RoundedCornerShape(10.dp))
        .clickable(onClick = onClick).padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top) {
        // The fixed box keeps row heights even. Its border-coloured background stays visible as a
        // placeholder when there is no cover.
        Box(modifier = Modifier.size(width = 104.dp, height = 80.dp)
            .clip(RoundedCornerShape(8.dp)).background(Tokens.border)) {
            // media may return null, in which case no image is requested at all.
            val cover = MarketApi.media(l.cover_url)
            if (cover != null) {
                AsyncImage(model = cover, contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize())
            }
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(l.price_label, color = Tokens.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(l.title, color = Tokens.text, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Vehicles with no year, km or fuel produce an empty string, and the line is skipped.
            if (specs.isNotEmpty()) Text(specs, color = Tokens.text2, fontSize = 12.sp, maxLines = 1)
            // Blank parts are dropped, so a listing with only a district shows just the district,
            // without a stray comma.
            val loc = listOf(l.location.area_name, l.location.district).filter { it.isNotBlank() }.joinToString(", ")
            Text(loc, color = Tokens.text3, fontSize = 12.sp)
            if (l.verified_owner) {
                Text("✓ Verified owner", color = Tokens.verified, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

// ── Browse list (property / vehicles) ──────────────────────────────────────────

@Composable
private fun MarketList(router: Router, vertical: String, onBack: () -> Unit, onOpen: (String) -> Unit) {
    // Shows one vertical's listings with deal, type and district chips plus a keyword search, and
    // reloads whenever a committed filter changes.
    val prop = vertical == "property"
    // An empty string means no filter, for deal, kind and district alike. The "All" chips set
    // these values back to "".
    var deal by remember { mutableStateOf("") }
    var kind by remember { mutableStateOf("") }
    var district by remember { mutableStateOf("") }
    // query is the live text in the field. submitted is the value last committed with Search, and
    // only submitted is sent and watched by the loader.
    var query by remember { mutableStateOf("") }
    var submitted by remember { mutableStateOf("") }
    var data by remember { mutableStateOf<MarketApi.Browse?>(null) }

    // Pairs of code and label: the code is sent as "kind", and the label is shown on the chip.
    val types = if (prop)
        listOf("house" to "House", "flat" to "Flat", "room" to "Room", "land" to "Land", "commercial" to "Commercial")
    else
        listOf("car" to "Car", "bike" to "Bike", "scooter" to "Scooter", "ev" to "EV", "commercial" to "Commercial")
    // The leading empty string is the no-district option, labelled "All Nepal".
    val districts = listOf("", "Kathmandu", "Lalitpur", "Bhaktapur", "Kaski", "Chitwan",
        "Morang", "Rupandehi", "Sunsari", "Jhapa", "Kailali", "Banke")

    // Keys are the committed filters, so typing alone never reloads. A key change cancels the
    // previous load, so an older response cannot overwrite a newer one. Pressing Search again with
    // the same text changes no key, so nothing reloads.
    LaunchedEffect(deal, kind, district, submitted) {
        // Cleared first so the results area shows the spinner during each reload.
        data = null
        // Any failure or null result becomes an empty Browse. That ends the spinner and shows the
        // empty message, not a stuck loader.
        data = runCatching {
            MarketApi.browse(mapOf("vertical" to vertical, "deal" to deal, "kind" to kind,
                "district" to district, "q" to submitted, "limit" to "40"))
        }.getOrNull() ?: MarketApi.Browse()
    }

    Column(modifier = Modifier.fillMaxSize()) {
        TopBar(if (prop) "Property" else "Vehicles", onBack = onBack) {
            // The post page opens with the current vertical in its query string, for example
            // "/market/post?vertical=vehicle".
            TextButton(onClick = { router.openWebPane(MarketApi.web("/market/post?vertical=$vertical"), title = "Post an ad") }) {
                Text("Post",
                        color = Tokens.success,
                        style = MaterialTheme.typography.labelMedium.copy(shadow = Shadow(Tokens.bgScreen.copy(0.7f), blurRadius = 8f))
                    )
            }
            // Advanced filters and alerts live on the web pages for each vertical, not in these
            // chips.
            TextButton(onClick = { router.openWebPane(MarketApi.web(if (prop) "/market/property" else "/market/vehicles"), title = "Filters & alerts") }) {
                Text("Filters",
                        color = Tokens.text2,
                        style = MaterialTheme.typography.labelMedium.copy(shadow = Shadow(Tokens.bgScreen.copy(0.7f), blurRadius = 8f))
                    )
            }
        }
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // onValueChange only updates query. Nothing is fetched until the Search trailing
            // button copies it into submitted.
            OutlinedTextField(
                value = query, onValueChange = { query = it },
                placeholder = { Text(if (prop) "Area or keyword" else "Make or model") },
                singleLine = true,
                trailingIcon = { TextButton(onClick = { submitted = query }) { Text("Search", fontSize = 12.sp) } },
                modifier = Modifier.fillMaxWidth())

            // Rent / Sale / type chips (horizontal scroll)
            Row(modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Rent and sale only apply to property, so vehicles show type chips alone.
                if (prop) {
                    Chip("All", deal == "") { deal = "" }
                    Chip("Rent", deal == "rent") { deal = "rent" }
                    Chip("Sale", deal == "sale") { deal = "sale" }
                    Spacer(Modifier.width(8.dp))
                }
                Chip("All types", kind == "") { kind = "" }
                // Tapping the selected type chip again sets the same code, which is not a state
                // change, so no reload happens.
                for ((code, label) in types) Chip(label, kind == code) { kind = code }
            }
            // District chips
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Districts use a LazyRow, while the type chips use a scrolling Row.
                items(districts) { d ->
                    Chip(if (d.isEmpty()) "All Nepal" else d, district == d) { district = d }
                }
            }
        }
        // Separates the fixed filter area from the scrolling results.
        HorizontalDivider(color = Tokens.border, thickness = 0.5.dp)

        // Results
        LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // A single status item comes before the results: a spinner while data is null, and a
            // message when the server returned no items.
            item {
                val items = data?.items
                when {
                    data == null -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                    // The check runs on the raw items, before visibleListing filtering.
                    items.isNullOrEmpty() -> {
                        // The unavailable flag picks the outage wording over the no-match wording.
                        val emptyMsg = if (data?.unavailable == true) {
                            "Marketplace is temporarily unavailable."
                        } else {
                            "No listings match — try another district."
                        }
                        Text(emptyMsg, color = Tokens.text2, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
                    }
                }
            }
            // Filtering happens on every recomposition, so hiding an item or blocking a seller
            // takes effect once this list is redrawn.
            val visibleListings = data?.items.orEmpty().filter { visibleListing(it) }
            items(visibleListings) { l -> ListingRow(l) { onOpen(l.id) } }
            // The request banner only appears for vehicles and opens the "want" page in a web
            // pane.
            if (!prop) {
                item {
                    val ctx = LocalContext.current
                    Row(modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp)).background(Tokens.primary.copy(alpha = 0.12f))
                        .clickable { router.openWebPane(MarketApi.web("/market/want"), title = "Vehicle request") }
                        .padding(10.dp), verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // If the caret drawable is not found, the banner shows its text without an
                        // icon.
                        MiniAppIconResolver.resolve(ctx, "ic_caret_right")?.let { resId ->
                            Image(painter = painterResource(resId), contentDescription = null,
                                modifier = Modifier.size(12.dp), colorFilter = ColorFilter.tint(Tokens.primary))
                        }
                        Text("Can't find it? Tell us what to hunt — agents & bike friends reply.",
                            color = Tokens.text, fontSize = 12.5.sp)
                    }
                }
            }
            item { Text("Tip: keep conversations and money inside DigiNepal — independent BNs ask you to chat off-app.",
                color = Tokens.text3, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp)) }
        }
    }
}

/**
 * Pill chip for the filters: when selected it is filled with primary and has white text, otherwise
 * it is transparent with a border. RoundedCornerShape(50) means 50 percent corners, which makes a
 * full pill at any height.
 */
@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(50)
    Text(label, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
        color = if (selected) Color.White else Tokens.text2,
        modifier = Modifier.clip(shape)
            .background(if (selected) Tokens.primary else Color.Transparent)
            .border(0.5.dp, if (selected) Tokens.primary else Tokens.border, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp))
}

// Hides listings the user has hidden or whose seller is blocked.
private fun visibleListing(l: MarketApi.Listing): Boolean =
    !ChatSafety.isHiddenItem("listing", l.id) &&
        !ChatSafety.isAuthorBlocked(l.seller.public_id, l.seller.handle)

// ── Listing detail ─────────────────────────────────────────────────────────────

@Composable
private fun MarketDetail(router: Router, id: String, onClose: () -> Unit) {
    var listing by remember { mutableStateOf<MarketApi.Listing?>(null) }
    var phone by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf<String?>(null) }
    // Each sheet is shown only while its flag is true, and only once the listing has loaded,
    // because the report target needs the seller fields.
    var reportOpen by remember { mutableStateOf(false) }
    var blockOpen by remember { mutableStateOf(false) }
    // Set through a sheet's second callback. When the sheet is later dismissed, the first callback
    // sees it and closes the whole detail, not just the sheet.
    var closeAfter by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on id, so opening a different listing refetches. A failed fetch leaves listing null.
    LaunchedEffect(id) {
        listing = runCatching { MarketApi.get(id) }.getOrNull()
    }

    // A blank seller public id is passed as null, so the target falls back to the handle and
    // display name.
    listing?.let { l ->
        val target = ReportTarget(
            "listing",
            l.id,
            l.seller.public_id.takeIf { it.isNotBlank() },
            l.seller.handle,
            l.seller.display_name,
        )
        if (reportOpen) {
            ReportContentSheet(
                target,
                { reportOpen = false; if (closeAfter) onClose() },
                { closeAfter = true },
            )
        }
        if (blockOpen) {
            BlockUserSheet(
                target,
                { blockOpen = false; if (closeAfter) onClose() },
                { closeAfter = true },
            )
        }
    }

    // The empty pointerInput makes the overlay a pointer target, so taps land on it instead of
    // reaching the list drawn underneath in the Box.
    Column(modifier = Modifier.fillMaxSize().background(Tokens.bgScreen).pointerInput(Unit) {}) {
        Row(modifier = Modifier.fillMaxWidth().padding(4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // If the caret icon cannot be resolved, the button stays clickable but draws nothing.
            IconButton(onClick = onClose) {
                val ctx = LocalContext.current
                MiniAppIconResolver.resolve(ctx, "ic_caret_left")?.let { resId ->
                    Image(
                        painter = painterResource(resId),
                        contentDescription = "Back",
                        modifier = Modifier.size(22.dp),
                        colorFilter = ColorFilter.tint(Tokens.text),
                    )
                }
            }
            Text("Listing", color = Tokens.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }

        // Kept null until the fetch returns, so the spinner also stays up when that fetch failed.
        if (listing == null) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else {
            // A delegated state property cannot be smart-cast after the null check, so the value
            // is read once into l.
            val l = listing!!
            Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Photo strip
                val photos = l.photos.orEmpty()
                if (photos.isNotEmpty()) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(photos) { photo ->
                            AsyncImage(model = MarketApi.media(photo.url), contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.size(width = 260.dp, height = 180.dp)
                                    .clip(RoundedCornerShape(10.dp)))
                        }
                    }
                }

                Text(l.price_label, color = Tokens.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(l.title, color = Tokens.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                // A ward of 4 becomes "Ward 4". A null ward becomes "", which the blank filter
                // removes together with any other empty parts.
                val place = listOf(l.location.area_name, l.location.municipality,
                    l.location.ward?.let { "Ward $it" } ?: "", l.location.district)
                    .filter { it.isNotBlank() }.joinToString(", ")
                Text(place, color = Tokens.text2, fontSize = 13.sp)
                if (l.verified_owner) {
                    Text("✓ Verified owner — documents checked", color = Tokens.verified,
                        fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                }

                // Label and value pairs collected per vertical, then drawn in order as a
                // two-column table.
                val rows = mutableListOf<Pair<String, String>>()
                if (l.vertical == "vehicle") {
                    // Make and model are always added for vehicles. The remaining vehicle rows
                    // appear only when their field or attribute is present.
                    rows += "Make / model" to "${l.make ?: ""} ${l.model ?: ""}"
                    l.year?.let { rows += "Year (AD)" to it.toString() }
                    l.km_driven?.let { rows += "Kilometres" to "%,d km".format(it) }
                    l.fuel?.let { rows += "Fuel" to mkHuman(it) }
                    l.transmission?.let { rows += "Transmission" to mkHuman(it) }
                    // Attribute keys are looked up in attrs. A missing key or an object value
                    // makes attrText return null, so no row is added.
                    listOf("ownership_count" to "Owners so far", "plate_masked" to "Plate",
                        "bluebook_status" to "Bluebook", "tax_paid_until" to "Tax paid until",
                        "insurance" to "Insurance").forEach { (k, label) ->
                        attrText(l.attrs?.get(k))?.let { rows += label to it }
                    }
                } else {
                    // For example, kind "house" with deal "rent" gives "House for rent".
                    rows += "Type" to "${mkHuman(l.kind)} for ${l.deal}"
                    l.area?.let {
                        rows += "Land (R-A-P-D)" to it.ropani
                        rows += "Bigha-kattha-dhur" to it.bigha
                        // Both areas are truncated to whole numbers before grouping: 1369.9 sq ft
                        // shows as 1,369.
                        rows += "Sq ft / m²" to "%,d sq ft · %,d m²".format(it.sqft.toLong(), it.m2.toLong())
                    }
                    l.beds?.let { rows += "Bedrooms" to it.toString() }
                    l.baths?.let { rows += "Bathrooms" to it.toString() }
                    listOf("floors" to "Floors", "road_width_ft" to "Road access (ft)",
                        "facing" to "Facing", "parking" to "Parking", "water" to "Water",
                        "electricity" to "Electricity", "furnishing" to "Furnishing").forEach { (k, label) ->
                        attrText(l.attrs?.get(k))?.let { rows += label to it }
                    }
                }
                // Added last for both verticals. Any other owner_type is humanised, so "agent"
                // shows as "Agent".
                rows += "Posted by" to (if (l.owner_type == "owner") "Owner" else mkHuman(l.owner_type))

                rows.forEach { (k, v) ->
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
                        verticalAlignment = Alignment.Top) {
                        // The weighted label takes the leftover width, which pushes each value to
                        // the right edge.
                        Text(k, color = Tokens.text2, fontSize = 13.5.sp, modifier = Modifier.weight(1f))
                        Text(v, color = Tokens.text, fontSize = 13.5.sp)
                    }
                    HorizontalDivider(color = Tokens.border, thickness = 0.5.dp)
                }

                if (!l.description.isNullOrBlank()) {
                    Text(l.description!!, color = Tokens.text, fontSize = 14.sp)
                }
                l.video?.let { v ->
                    TextButton(onClick = { router.openWebPane(MarketApi.web("/jhalak/v/${v.jhalak_id}"), title = "Video tour") }) {
                        Text("Video tour", color = Tokens.primary, fontSize = 13.sp)
                    }
                }

                SafetyNote()

                // Your own listing shows a manage button. Anyone else's shows contact and
                // moderation actions.
                if (!l.mine) {
                    if (l.can_message) {
                        // The overlay closes before the chat opens, so returning from chat lands
                        // on the market and not on the detail.
                        Button(onClick = { onClose(); router.openChat(l.seller.public_id) },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = Tokens.primary)) {
                            Text(if (l.owner_type == "owner") "Chat with the owner" else "Chat with the seller")
                        }
                    }
                    // Until a number is set, a button is shown instead. Tapping it runs
                    // revealContact on the remembered scope, and its two callbacks fill phone, or
                    // note for any message.
                    if (l.phone_available) {
                        phone?.let {
                            Text(it, color = Tokens.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        } ?: OutlinedButton(onClick = {
                            scope.launch { revealContact(l, { phone = it }, { note = it }) }
                        }, modifier = Modifier.fillMaxWidth()) {
                            Text("Show phone number")
                        }
                    }
                    // Report and Block show only when ChatSafety allows moderating this seller.
                    if (ChatSafety.canModerate(l.seller.public_id, l.mine, l.seller.handle)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(onClick = { reportOpen = true }) {
                                Text("Report",
                                       color = Tokens.text2,
                                       style = MaterialTheme.typography.labelMedium.copy(shadow = Shadow(Tokens.bgScreen.copy(0.7f), blurRadius = 8f)))
                            }
                            TextButton(onClick = { blockOpen = true }) {
                                Text("Block",
                                       color = Tokens.warning,
                                       style = MaterialTheme.typography.labelMedium.copy(shadow = Shadow(Tokens.bgScreen.copy(0.7f), blurRadius = 8f)))
                            }
                        }
                    }
                } else {
                    // Builds the owner's management path, for example vehicle id "v1" gives
                    // "/market/vehicles/v1".
                    OutlinedButton(onClick = {
                        router.openWebPane(MarketApi.web("/market/" +
                            (if (l.vertical == "vehicle") "vehicles" else "property") + "/${l.id}"),
                            title = "My listing")
                    }, modifier = Modifier.fillMaxWidth()) { Text("Manage or unpublish") }
                }
                // Text that revealContact passes to its note callback is shown under the actions.
                note?.let { Text(it, color = Tokens.text2, fontSize = 12.sp) }

                Text("Payments on DigiNepal are coming soon.", color = Tokens.text3, fontSize = 11.5.sp)
            }
        }
    }
}
