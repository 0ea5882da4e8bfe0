package com.telriRen.gov.np.workspace

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.DragIndicator
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.components.GlobalTopBar
import com.telriRen.gov.np.ui.components.TopAction
import com.telriRen.gov.np.ui.theme.paper
import kotlinx.coroutines.delay

private fun readDoc(state: MutableState<WsDoc>): WsDoc = state.value
private fun readString(state: MutableState<String>): String = state.value
private fun readInt(state: MutableIntState): Int = state.intValue

@Composable
private fun DocEditor(router: Router, doc: WsDoc) {
    val ws = paper()
    val context = LocalContext.current
    LaunchedEffect(Unit) { WsPrefs.load(context) }
    val scope = rememberCoroutineScope()
    // Both are created once per entry into composition. The saver starts from the doc passed at
    // that time, and later recompositions reuse the same instance.
    val store = remember { WsStore(scope) }
    val saver = remember { DocSaver(doc.id, doc) }
    val canEdit = doc.canEdit
    val nepaliDigits = WsPrefs.nepaliDigits
    // Rebuilt only when the digit setting or edit right changes, so LocalWs readers pick up a
    // digit switch. The user and doc ids are read once, at build time.
    val ctx = remember(nepaliDigits, canEdit) { WsCtx(router.userId, doc.id, nepaliDigits, canEdit, store) }

    val botState = remember { BotPanelState() }
    var sheetOpen by remember { mutableStateOf(false) }
    var botOpen by remember { mutableStateOf(false) }
    val insertAtState = remember { mutableStateOf<Int?>(null) }
    var insertAt by insertAtState
    val focusIdState = remember { mutableStateOf<String?>(null) }
    val focusId by focusIdState
    var dragId by remember { mutableStateOf<String?>(null) }
    var dragDy by remember { mutableFloatStateOf(0f) }
    // Plain map, not state, so height updates never trigger recomposition. It holds each row's
    // last measured height by block id, for the drag gesture to work out how far a row must travel
    // to pass its neighbours.
    val heightsPx = remember { HashMap<String, Int>() }
    // Matches the 6.dp spacedBy gap in the block column below, so drag distances include the space
    // between rows as well as their heights.
    val gapPx = with(LocalDensity.current) { 6.dp.roundToPx() }

    // Back leaves the editor.
    BackHandler(enabled = true) { leaveEditor(saver, router) }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Edits are flushed when the app goes to the background (ON_STOP) and again when the editor
    // leaves composition, so pending changes are written before either.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) saver.flushNow()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer); saver.flushNow() }
    }

    // Keyed on the message itself. A new flash cancels the running four-second delay and starts a
    // fresh one, so an older timer never clears a newer message.
    LaunchedEffect(saver.flash) { if (saver.flash != null) { delay(4000); saver.flash = null } }

    val blocks = saver.blocks
    // Ids of the add-ons present as blocks; repeated ids collapse into one entry.
    val addons = blocks.mapNotNull { (it as? Block.Addon)?.addon }.toSet()
    val addonConfigs = buildMap<String, AddonConfig> {
        // When several blocks share an add-on id, the first one in document order supplies its
        // config and later duplicates are ignored.
        blocks.forEach { b -> if (b is Block.Addon && b.addon !in this) put(b.addon, b.config) }
    }

    CompositionLocalProvider(LocalWs provides ctx) {
        Box(Modifier.fillMaxSize().background(ws.bg)) {
            Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
                val actions = buildList {
                    // The label shows the digits you would switch to: "123" while Nepali digits
                    // are on, "१२३" while they are off.
                    add(TopAction(Icons.Outlined.Translate, if (nepaliDigits) "123" else "१२३") { WsPrefs.set(context, !nepaliDigits) })
                    if (canEdit) add(
                        TopAction(
                            Icons.Outlined.Extension,
                            nl("Add-ons", "एड-अन", "ऐड-ऑन") +
                                (if (addons.isNotEmpty()) " (${ctx.num(addons.size)})" else "")
                        ) { sheetOpen = true },
                    )
                }
                GlobalTopBar(
                    title = "",
                    onBack = { leaveEditor(saver, router) },
                    actions = actions,
                    sticky = false,
                    titleContent = { topBarContent(saver) }
                )

                Column(
                    Modifier.weight(1f).fillMaxWidth()
                        .verticalScroll(rememberScrollState(), enabled = dragId == null)
                        .padding(horizontal = 12.dp)
                        .padding(bottom = 96.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Document title.
                    Row(
                        Modifier.padding(start = if (canEdit) 28.dp else 4.dp, top = 8.dp, bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        ToneIcon(WsIcons.forDoc(doc.icon), "income", 44.dp, 24.dp)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            val titleStyle = TextStyle(color = ws.ink, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                            BasicTextField(
                                value = saver.title,
                                onValueChange = { saver.title = it.take(200).replace("\n", " "); saver.touch(scope) },
                                readOnly = !canEdit,
                                textStyle = titleStyle,
                                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                                cursorBrush = SolidColor(ws.green),
                                decorationBox = { inner ->
                                    if (saver.title.isEmpty()) {
                                        Text(nl("Untitled document", "शीर्षकविहीन कागजात"),
                                            style = titleStyle.copy(color = ws.ink3))
                                    }
                                    inner()
                                }
                            )
                            // Owners see no badge. "view" shows View only, and any other non-owner
                            // role shows Shared with you.
                            if (doc.role != "owner") Text(
                                if (doc.role == "view") nl("View only", "हेर्न मात्र") else nl("Shared with you", "तपाईंसँग साझा"),
                                Modifier.padding(top = 4.dp).clip(RoundedCornerShape(6.dp)).background(ws.surface2)
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                                color = ws.ink2, fontSize = 11.sp
                            )
                        }
                    }

                    blocks.forEachIndexed { index, b ->
                        key(b.id) {
                            val dragging = dragId == b.id
                            Row(
                                Modifier.fillMaxWidth()
                                    .onSizeChanged { heightsPx[b.id] = it.height }
                                    .zIndex(if (dragging) 1f else 0f)
                                    .graphicsLayer { translationY = if (dragging) dragDy else 0f }
                                    .then(if (dragging) Modifier.shadow(8.dp, RoundedCornerShape(12.dp))
                                        .background(ws.bg, RoundedCornerShape(12.dp)) else Modifier),
                                verticalAlignment = Alignment.Top
                            ) {
                                if (canEdit) {
                                    var menu by remember { mutableStateOf(false) }
                                    Box {
                                        Icon(
                                            Icons.Outlined.DragIndicator,
                                            contentDescription = nl("Block options. Long-press and drag to move.", "ब्लक विकल्प। सार्न थिचेर तान्नुहोस्।"),
                                            Modifier.padding(top = 6.dp).size(28.dp)
                                                .clip(RoundedCornerShape(8.dp))
                                                .pointerInput(b.id) { detectTapGestures(onTap = { menu = true }) }
                                                .pointerInput(b.id) {
                                                    blockDragGesture(b, { dragId }, { dragId = it }, { dragDy = it },
                                                        saver, heightsPx, gapPx, canEdit, scope)
                                                }.padding(4.dp),
                                            tint = if (dragging) ws.green else ws.ink3
                                        )
                                        BlockMenu(
                                            expanded = menu, onDismiss = { menu = false }, block = b,
                                            canUp = index > 0,
                                            canDown = index < blocks.size - 1,
                                            onUp = { moveBlock(canEdit, saver, scope, index, -1) },
                                            onDown = { moveBlock(canEdit, saver, scope, index, 1) },
                                            onInsertAfter = { insertAt = index + 1 },
                                            onSetLevel = { lvl ->
                                                updateBlocks(canEdit, saver, scope) { list ->
                                                    list.map { if (it.id == b.id && it is Block.Heading) it.copy(level = lvl) else it }
                                                }
                                            },
                                            onDelete = { removeBlockAt(canEdit, saver, scope, index) }
                                        )
                                    }
                                }
                                Box(Modifier.weight(1f)) {
                                    BlockView(
                                        b, canEdit, focusId == b.id,
                                        onChange = { nb ->
                                            updateBlocks(canEdit, saver, scope) { list -> list.map { if (it.id == b.id) nb else it } }
                                        },
                                        onAddonConfig = { cfg ->
                                            updateBlocks(canEdit, saver, scope) { list ->
                                                list.map { if (it.id == b.id && it is Block.Addon) it.copy(config = cfg) else it }
                                            }
                                        }
                                    )
                                }
                            }
                        }
                    }

                    if (canEdit) {
                        Row(
                            Modifier.padding(start = 28.dp, top = 6.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .clickable { insertAt = blocks.size }
                                .padding(horizontal = 8.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Outlined.Add, null, Modifier.size(18.dp), tint = ws.ink3)
                            Spacer(Modifier.width(6.dp))
                            Text(nl("Add a block", "ब्लक थप्नुहोस्"), color = ws.ink3, fontSize = 14.sp)
                        }
                    }
                }
            }

            // The DigiBot button is shown whether or not the document can be edited.
            ExtendedFloatingActionButton(
                onClick = { botOpen = true },
                modifier = Modifier.align(Alignment.BottomEnd)
                    .navigationBarsPadding().imePadding().padding(16.dp),
                containerColor = ws.green, contentColor = ws.onGreen,
                icon = { Icon(Icons.Outlined.AutoAwesome, null) },
                text = { Text(nl("Ask DigiBot", "डिजिबटलाई सोध्नुहोस्")) }
            )
            AnimatedVisibility(
                visible = saver.flash != null,
                modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
                    .padding(start = 16.dp, end = 16.dp, bottom = 84.dp),
                enter = fadeIn(), exit = fadeOut()
            ) {
                flashBanner(saver, ws)
            }
        }

        if (sheetOpen) AddonsSheet(
            enabled = addons, configs = addonConfigs,
            onToggle = { id, on -> toggleAddon(canEdit, saver, scope, insertAtState, id, on) },
            onConfig = { id, cfg -> configAddon(canEdit, saver, scope, id, cfg) },
            nepaliDigits = nepaliDigits,
            onDigits = { WsPrefs.set(context, it) },
            onClose = { sheetOpen = false }
        )
        // The insert sheet shows while insertAt holds a slot index and closes by setting it back
        // to null.
        insertAt?.let { at ->
            InsertSheet(
                onPick = { block -> insertBlock(canEdit, saver, scope, focusIdState, insertAtState, at, block) },
                onAddon = { id -> addAddon(canEdit, saver, scope, insertAtState, id, at) },
                onClose = { insertAt = null }
            )
        }
        if (botOpen) DigiBotPanel(
            state = botState,
            isOn = { it in addons },
            onTurnOn = { id -> addAddon(canEdit, saver, scope, insertAtState, id, 0) },
            onClose = { botOpen = false }
        )
    }
}
