/*
 * Builds the home screen: a full-bleed photo header with a search pill floating on it, scrollable
 * content below, a floating top bar and the bottom navigation. HubScreen owns the list scroll
 * state, and two flags derived from it drive the status-bar icon colour and the top bar's look.
 * The header photo is read from HubCache and fetched only when the cache is empty. Every typed,
 * button or voice search ends in openSearch, which builds a search URL and hands it to the
 * router's web pane, while suggestions and chips open pages or screens directly. SearchBox reports
 * its focus to Hero, which dims the photo and hides the chips while the field is focused.
 */
package com.telriRen.gov.np.ui.screens.hub

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.browser.LinkRouter
import com.telriRen.gov.np.core.HubApi
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.components.BottomNav
import com.telriRen.gov.np.ui.theme.Tokens
import kotlinx.coroutines.launch

/** Hero-first home: floating search over the photo. */
@Composable
fun HubScreen(router: Router) {
    val ctx = LocalContext.current
    val cfg = LocalConfiguration.current
    // Hero takes two thirds of the screen height, clamped to 440..760 dp.
    val heroH = (cfg.screenHeightDp * 0.66f).coerceIn(440f, 760f).dp
    // Pixel height is needed because the scroll thresholds below compare against scroll offsets,
    // which are in pixels.
    val heroPx = with(LocalDensity.current) { heroH.toPx() }
    // Hero from cache so tab switches never refetch or flash.
    val hero = remember { mutableStateOf(HubCache.hero) }
    // Keyed on Unit, so it runs once per entry into composition; the fetched hero goes into both
    // the cache and local state, and a null result leaves the plain gradient showing.
    LaunchedEffect(Unit) {
        if (hero.value == null) HubApi.hero()?.let { HubCache.hero = it; hero.value = it }
    }
    // Also runs once per entry into composition, with the Android context.
    LaunchedEffect(Unit) { HubLayout.load(ctx) }

    val listState = rememberLazyListState()
    // True while the hero photo is under the status bar, so the status-bar icons
    // must be white; flips to dark icons once we scroll past the hero.
    val overHero by remember {
        // Example: with heroPx 1386 the flag stays true until the first item has scrolled 1306 px,
        // or until any later item is first.
        derivedStateOf { listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset < heroPx - 80 }
    }
    val view = LocalView.current
    // Keyed on overHero, so each flip disposes the previous effect (restoring the default) and
    // then applies the new icon setting; leaving the screen also restores the default.
    DisposableEffect(overHero) {
        // The view's context may not be an Activity (for example in a preview), in which case ic
        // is null and nothing changes.
        val window = (view.context as? Activity)?.window
        val ic = window?.let { WindowCompat.getInsetsController(it, view) }
        // In dark mode keep the status-bar icons light over the dark header instead.
        ic?.apply { isAppearanceLightStatusBars = !overHero && !Tokens.isDark }
        onDispose { ic?.isAppearanceLightStatusBars = !Tokens.isDark }
    }
    val editing = remember { mutableStateOf(false) }
    // Scope tied to this composable, so the focus-after-scroll job is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    val searchFocus = remember { FocusRequester() }
    // Scroll state read directly during composition would recompose every
    // frame; derivedStateOf changes only across the boundary.
    val scrolled by remember {
        // With heroPx 1386 this turns true once item 0 has scrolled past 762.3 px, earlier than
        // overHero, or as soon as a later item is first.
        derivedStateOf { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > heroPx * 0.55f }
    }
    Column(Modifier.fillMaxSize().background(Tokens.bgScreen)) {
        Box(Modifier.weight(1f)) {
            // isRefreshing is read from HubCache.pulling; onRefresh sets it and bumps reloadTick,
            // and whatever watches that counter is responsible for reloading.
            PullToRefreshBox(
                isRefreshing = HubCache.pulling,
                onRefresh = { HubCache.pulling = true; HubCache.reloadTick++ },
                modifier = Modifier.fillMaxSize(),
            ) {
                // Receives the same listState that the two derived flags read, so scrolling this
                // content drives the status bar and top bar.
                HubScreenBoxContent(listState, router, heroH, searchFocus, hero, editing, ctx)
            }
            // The top bar floats over the hero and content; `scrolled` tells it
            // the hero has mostly left the screen.
            HubTopBar(router, overHeroPhoto = overHero, scrolledPastHero = scrolled) {
                // The top bar's search action reuses the hero's FocusRequester, so the same search
                // field is the target.
                scope.launch { focusSearchAfterScroll(listState, searchFocus) }
            }
        }
        // Sits below the weighted Box, so the content and top bar never cover the navigation.
        BottomNav("Home")
    }
}

@Composable
internal fun Hero(
    router: Router,
    hero: HubApi.Hero?,
    height: Dp,
    searchFocus: FocusRequester,
) {
    val ctx = LocalContext.current
    // The image width rung follows the screen width (or 1.5x the hero height,
    // whichever is larger), so phones of different heights share the cache.
    val density = LocalDensity.current
    val cfgW = LocalConfiguration.current
    // Example: a 411 dp wide screen at density 2.625 is 1079 px, and a 528 dp hero is 1386 px
    // times 1.5, which is 2079 px; the larger value, 2079, is used.
    val widthPx = with(density) { maxOf(cfgW.screenWidthDp.dp.toPx(), height.toPx() * 1.5f) }.toInt()
    var focused by remember { mutableStateOf(false) }
    // Layers are drawn in order: base gradient, photo, top scrim, bottom scrim, focus dim, then
    // the text column.
    Box(
        Modifier
            .fillMaxWidth()
            .height(height)
            .background(Brush.verticalGradient(listOf(Color(0xFF16352A), Color(0xFF0B1A14)))),
    ) {
        if (hero != null) {
            // Widths over 1400 px request the 1920 rung, others the 1280 rung; in the example
            // above 2079 selects 1920.
            AsyncImage(
                model = ImageRequest.Builder(ctx)
                    .data(hero.urlFor(if (widthPx > 1400) 1920 else 1280))
                    .crossfade(true)
                    .build(),
                contentDescription = hero.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }

        // Top scrim keeps light status-bar icons and the floating top bar readable on bright
        // photos.
        Box(
            Modifier
                .fillMaxWidth()
                .height(170.dp)
                .align(Alignment.TopCenter)
                .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.60f), Color.Transparent))),
        )
        // Bottom scrim darkens the lower part where the title, search pill and credit sit.
        Box(
            Modifier
                .fillMaxWidth()
                .height(320.dp)
                .align(Alignment.BottomCenter)
                .background(
                    Brush.verticalGradient(
                        0.0f to Color.Transparent,
                        0.45f to Color.Black.copy(alpha = 0.50f),
                        1.0f to Color.Black.copy(alpha = 0.90f),
                    ),
                ),
        )
        // Dims the photo while the search box has focus.
        if (focused) Box(Modifier.fillMaxSize().background(Color(0x55000000)))

        // Content over the photo, inside the status-bar safe area.
        Column(
            Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The fixed spacer reserves room for the floating top bar below the status bar.
            Spacer(Modifier.height(56.dp))
            // The free space splits 1 to 1.2 between this spacer and the one after the search box,
            // so the title and pill sit a little above the middle; 220 dp free gives 100 above and
            // 120 below.
            Spacer(Modifier.weight(1f))
            Text(
                nl("Search Nepal and the world", "नेपाल र संसार खोज्नुहोस्", "नेपाल और दुनिया खोजें"),
                color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(16.dp))
            // Focus changes flow up into `focused`, which dims the photo and, through showChips,
            // hides the chips while typing.
            SearchBox(
                requester = searchFocus,
                onFocus = { focused = it },
                onSubmit = { q, ai -> openSearch(router, q, ai) },
                onSuggestion = { s -> router.openWebPane(HubApi.abs(s.url), s.title) },
                showChips = !focused,
                chips = { HeroChips(router) },
            )
            Spacer(Modifier.weight(1.2f))
            // The credit is shown only when a hero exists, and its links open through LinkRouter.
            hero?.let { Credit(it) { url -> LinkRouter.open(ctx, url) } }
        }
    }
}

@Composable
private fun HeroIcon(v: androidx.compose.ui.graphics.vector.ImageVector, desc: String, onClick: () -> Unit) {
    Box(
        Modifier.size(38.dp).clip(CircleShape).background(Color(0x40000000)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(v, desc, Modifier.size(20.dp), tint = Color.White) }
}

/** Open a search in-app. */
fun openSearch(router: Router, q: String, ai: Boolean) {
    // Example: "  tea shops " trims to "tea shops", which URLEncoder turns into "tea+shops"; with
    // ai true "&mode=ai" is appended.
    val s = q.trim()
    // Blank input still opens the search page, in AI mode when ai is set, so the AI button works
    // with an empty field.
    val url = when {
        s.isEmpty() && ai -> "https://hubportal.example/search?mode=ai"
        s.isEmpty() -> "https://hubportal.example/search"
        else -> "https://hubportal.example/search?q=" + java.net.URLEncoder.encode(s, "UTF-8") + if (ai) "&mode=ai" else ""
    }
    router.openWebPane(url, "Search")
}

/**
 * The search pill. It owns its query state, so keystrokes recompose only this
 * pill; the query reaches the screen once, on submit.
 */
@Composable
private fun SearchBox(
    requester: FocusRequester,
    onFocus: (Boolean) -> Unit,
    onSubmit: (String, Boolean) -> Unit,
    onSuggestion: (HubApi.Suggestion) -> Unit,
    showChips: Boolean,
    chips: @Composable () -> Unit,
) {
    val ctx = LocalContext.current
    val fm = LocalFocusManager.current
    // The text lives here and the suggestions follow it.
    var q by remember { mutableStateOf("") }
    var focused by remember { mutableStateOf(false) }
    var suggestions by remember { mutableStateOf<List<HubApi.Suggestion>>(emptyList()) }
    // Keyed on q, so each keystroke cancels the running effect during its delay; only text left
    // unchanged for 220 ms reaches suggest.
    LaunchedEffect(q) {
        // Debounce typing before asking for suggestions.
        val term = q.trim()
        // Under two non-blank characters the list clears at once without a network call; " k "
        // trims to "k" and gives an empty list.
        suggestions = if (term.length < 2) emptyList() else {
            kotlinx.coroutines.delay(220)
            HubApi.suggest(term)
        }
    }
    // Voice input through the system speech recogniser.
    val speak = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val words = res.data?.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        // Recognised words fill the field and are submitted.
        if (!words.isNullOrBlank()) { q = words; onSubmit(words, false) }
    }
    // Maps the app language to a recogniser tag: "ne" to Nepali, "hi" to Hindi, and anything else
    // to Indian English.
    val listening = {
        // Recognise in the app's language.
        val tag = when (com.telriRen.gov.np.core.AppLanguage.lang) {
            "ne" -> "ne-NP"; "hi" -> "hi-IN"; else -> "en-IN"
        }
        val it = android.content.Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, tag)
            .putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, tag)
            .putExtra(android.speech.RecognizerIntent.EXTRA_PROMPT, nl("Speak to search", "खोज्न बोल्नुहोस्", "खोजने के लिए बोलें"))
        try { speak.launch(it) } catch (_: android.content.ActivityNotFoundException) {
            android.widget.Toast.makeText(ctx, nl("Voice search isn't available on this phone", "यो फोनमा बोलेर खोज्ने सुविधा छैन", "इस फ़ोन पर बोलकर खोज उपलब्ध नहीं है"), android.widget.Toast.LENGTH_SHORT).show()
        }
        Unit
    }
    // Clearing focus first makes the focus listener report false, which hides the suggestions and
    // un-dims the photo before the search opens.
    fun submit(ai: Boolean) { fm.clearFocus(); onSubmit(q, ai) }
    // Capped at 640 dp so the pill does not stretch across tablets.
    Column(Modifier.fillMaxWidth().widthIn(max = 640.dp)) {
        // An elevated white pill floating on the photo. The text box is
        // weighted so the action icons always keep their room.
        Row(
            Modifier.fillMaxWidth().height(58.dp)
                .shadow(10.dp, RoundedCornerShape(28.dp))
                .clip(RoundedCornerShape(28.dp))
                .background(Color.White)
                .padding(start = 18.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Search, null, Modifier.size(22.dp), tint = Color(0xFF55534E))
            Box(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                // Placeholder, one line, ellipsised.
                if (q.isEmpty()) Text(
                    nl("Search HubPortal and the web", "HubPortal र वेबमा खोज्नुहोस्", "HubPortal और वेब पर खोजें"),
                    color = Color(0xFF8C8980), fontSize = 16.sp,
                    maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                )
                BasicTextField(
                    value = q,
                    // Cap the query at 300 characters.
                    onValueChange = { q = it.take(300) },
                    modifier = Modifier.fillMaxWidth().focusRequester(requester)
                        .onFocusChanged { focused = it.isFocused; onFocus(it.isFocused) },
                    singleLine = true,
                    textStyle = TextStyle(color = Color(0xFF1A1A1A), fontSize = 16.sp),
                    cursorBrush = SolidColor(Tokens.primary),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { submit(false) }),
                )
            }
            // The mic takes the `listening` lambda directly as its click handler.
            BoxIcon(Icons.Filled.Mic, nl("Voice search", "बोलेर खोज्नुहोस्", "बोलकर खोजें"), Color(0xFF55534E), Color.Transparent, listening)
            BoxIcon(Icons.Filled.AutoAwesome, nl("Ask AI", "AI लाई सोध्नुहोस्", "AI से पूछें"), Color(0xFF4F46E5), Color.Transparent) { submit(true) }
            Spacer(Modifier.width(2.dp))
            BoxIcon(Icons.AutoMirrored.Filled.ArrowForward, nl("Search", "खोज्नुहोस्", "खोजें"), Color.White, Tokens.primary) { submit(false) }
        }

        // Suggestions card, on its own white surface over the photo.
        if (focused && suggestions.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Color.White)
                    .padding(vertical = 6.dp),
            ) {
                // At most five suggestions are listed, whatever suggest returns.
                suggestions.take(5).forEach { s ->
                    Row(Modifier.fillMaxWidth().clickable { fm.clearFocus(); onSuggestion(s) }
                        .padding(horizontal = 16.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Thumbnail, or a search glyph when there is none.
                        if (s.image != null) AsyncImage(
                            model = s.image, contentDescription = null,
                            modifier = Modifier.size(34.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFEDEBE5)),
                            contentScale = ContentScale.Crop,
                        ) else Box(Modifier.size(34.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFEDEBE5)),
                            contentAlignment = Alignment.Center) {
                            Icon(Icons.Filled.Search, null, Modifier.size(16.dp), tint = Color(0xFF8C8980))
                        }
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(s.title, color = Color(0xFF1A1A1A), fontSize = 14.5.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
                            // The second line appears only when the subtitle has visible text.
                            if (s.sub.isNotBlank()) Text(s.sub, color = Color(0xFF55534E), fontSize = 12.sp, maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        } else if (showChips) {
            Spacer(Modifier.height(16.dp))
            chips()
        }
    }
}

@Composable
private fun BoxIcon(v: androidx.compose.ui.graphics.vector.ImageVector, desc: String, tint: Color, bg: Color, onClick: () -> Unit) {
    // 44 dp circle gives a full touch target around a 21 dp glyph; bg may be transparent.
    Box(Modifier.size(44.dp).clip(CircleShape).background(bg).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(v, desc, Modifier.size(21.dp), tint = tint)
    }
}

@Composable
private fun HeroChips(router: Router) {
    // Six chips: four open web pages through HeroChipsWeb and two navigate to app screens.
    val chips = listOf<Pair<String, () -> Unit>>(
        nl("Today in Nepal", "आज नेपालमा", "आज नेपाल में") to { HeroChipsWeb(router, "/", "HubPortal") },
        nl("Weather", "मौसम", "मौसम") to { HeroChipsWeb(router, "/weather/kathmandu", nl("Weather", "मौसम", "मौसम")) },
        nl("Public figures", "सार्वजनिक व्यक्तित्व", "सार्वजनिक हस्तियाँ") to { HeroChipsWeb(router, "/next/explore/office", nl("Public figures", "सार्वजनिक व्यक्तित्व", "सार्वजनिक हस्तियाँ")) },
        nl("Jhalak videos", "झलक भिडियो", "झलक वीडियो") to { router.go(Screen.Jhalak) },
        nl("Map", "नक्सा", "मानचित्र") to { router.go(Screen.Map) },
        nl("Official updates", "आधिकारिक सूचना", "आधिकारिक सूचनाएँ") to { HeroChipsWeb(router, "/updates", nl("Official updates", "आधिकारिक सूचना", "आधिकारिक सूचनाएँ")) },
    )
    // The row's edges fade out through an offscreen DstIn mask.
    LazyRow(
        Modifier.fillMaxWidth()
            .graphicsLayer { compositingStrategy = androidx.compose.ui.graphics.CompositingStrategy.Offscreen }
            .drawWithContent {
                drawContent()
                // Keeps content where the gradient is opaque, so the first and last 5% of the
                // width fade to nothing.
                drawRect(
                    Brush.horizontalGradient(
                        0.0f to Color.Transparent,
                        0.05f to Color.Black,
                        0.95f to Color.Black,
                        1.0f to Color.Transparent,
                    ),
                    blendMode = androidx.compose.ui.graphics.BlendMode.DstIn,
                )
            },
        contentPadding = PaddingValues(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(chips) { (label, go) -> Chip(label, go) }
    }
}

/**
 * Paths are joined directly onto the site root, so each path must start with a slash.
 */
private fun HeroChipsWeb(router: Router, path: String, title: String) =
    router.openWebPane("https://hubportal.example" + path, title)

@Composable
internal fun Chip(label: String, onClick: () -> Unit) {
    Box(
        Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Color(0x66000000))
            .border(0.5.dp, Color(0x33FFFFFF), RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(label, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun Credit(hero: HubApi.Hero, open: (String) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(bottom = 6.dp)) {
        if (hero.title.isNotBlank())
            Text(hero.title, color = Color.White, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
        // The place line is tappable and opens its URL after passing it through HubApi.abs.
        hero.place?.let {
            Text(it.title, Modifier.clickable { open(HubApi.abs(it.url)) }.padding(vertical = 2.dp),
                color = Color(0xE6FFFFFF), fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
        // Blank parts are dropped before joining, so a blank artist with license L gives "L ·
        // Wikimedia Commons" without a stray separator.
        val lic = listOf(hero.artist, hero.license, "Wikimedia Commons").filter { it.isNotBlank() }.joinToString(" · ")
        Text(
            "${nl("Photo", "तस्बिर", "फ़ोटो")}: $lic",
            Modifier.clickable(enabled = hero.page.startsWith("https://")) { open(hero.page) }.padding(vertical = 2.dp),
            color = Color(0xCCFFFFFF), fontSize = 11.sp, maxLines = 2, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
        )
    }
}

/** "Your day" header with an Edit/Done toggle. */
@Composable
internal fun DashboardHeader(editing: Boolean, onToggle: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 8.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both the title and the button label switch with `editing`; the caller owns that flag and
        // flips it through onToggle.
        Text(nl(
            if (editing) "Edit home" else "Your day",
            if (editing) "होम मिलाउनुहोस्" else "तपाईंको दिन",
            if (editing) "होम संपादित करें" else "आपका दिन",
        ), Modifier.weight(1f), color = Tokens.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Box(
            Modifier.clip(RoundedCornerShape(999.dp)).clickable(onClick = onToggle)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            Text(
                nl(
                    if (editing) "Done" else "Edit",
                    if (editing) "सकियो" else "मिलाउनुहोस्",
                    if (editing) "हो गया" else "संपादित करें",
                ),
                color = Tokens.info, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
