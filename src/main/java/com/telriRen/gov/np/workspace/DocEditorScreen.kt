/*
 * Loads a workspace document by the router's active id, shows a spinner or a retryable error until
 * it arrives, and then hands it to an editor that renders the title and an ordered list of blocks.
 * Every block edit goes through one helper that checks edit permission, replaces the saver's block
 * list with a transformed copy, and calls touch on the saver. The block menus, the insert sheet,
 * the add-ons sheet and the DigiBot panel all feed back into these same insert, move, toggle and
 * config helpers. A long-press drag adds to a pixel offset and swaps the block with a neighbour
 * once the offset passes half of that neighbour's height plus the gap. Pending edits are flushed
 * on back, on ON_STOP, and when the editor leaves composition.
 */
package com.telriRen.gov.np.workspace

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DragIndicator
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.components.GlobalTopBar
import com.telriRen.gov.np.ui.components.TopAction
import com.telriRen.gov.np.ui.theme.nepaTypography
import com.telriRen.gov.np.ui.theme.paper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay

/**
 * Standalone document editor screen.
 *
 * Loads the router's active workspace document and hands it to [DocEditor].
 * While the document is not available, a paper top bar is shown above either
 * a progress indicator or the load error with a Retry button.
 */
@Composable
fun DocEditorScreen(router: Router) {
    val p = paper()
    val id = router.activeWorkspaceDocId
    // doc and err are keyed on id, so switching to another document resets both to null and shows
    // the spinner again instead of the previous document.
    var doc by remember(id) { mutableStateOf<WsDoc?>(null) }
    var err by remember(id) { mutableStateOf<String?>(null) }
    // attempt is not keyed on id. The Retry button increments it, which changes the effect's keys
    // and restarts the fetch.
    var attempt by remember { mutableIntStateOf(0) }
    // This effect reruns whenever id or attempt changes. Compose cancels the previous run when its
    // keys change.
    LaunchedEffect(id, attempt) {
        // A null id is reported as an error at once, without a request. Retry then only reruns
        // this same branch.
        if (id == null) { err = nl("Document not found.", "कागजात भेटिएन।"); return@LaunchedEffect }
        // err is cleared before the request so that, during a retry, the spinner replaces the old
        // message.
        err = null
        // On success, doc is set and the editor replaces this placeholder on the next
        // recomposition. On failure, the exception and a fallback message are passed to
        // wsErrorText to build the displayed text.
        try { doc = WorkspaceApi.getDoc(id) }
        catch (e: Exception) { err = wsErrorText(e, nl("Could not open the document.", "कागजात खोल्न सकिएन।")) }
    }
    // doc is copied to a local so that the smart cast to non-null works, which a delegated
    // property does not allow.
    val d = doc
    if (d == null) {
        // While loading or after a failure, back goes straight to the workspace list. No saver
        // exists yet, so nothing needs flushing.
        BackHandler { router.go(Screen.Workspace) }
        Column(
            Modifier.fillMaxSize().background(p.bg).statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            GlobalTopBar(
                title = nl("Workspace", "कार्यक्षेत्र", "वर्कस्पेस"),
                onBack = { router.go(Screen.Workspace) },
            )
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                val e = err
                // The error text takes precedence over the spinner. The spinner shows only while
                // err is null.
                if (e != null) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(e, color = p.ink2, fontSize = 14.sp)
                        TextButton(onClick = { attempt++ }) {
                            Text(nl("Retry", "फेरि प्रयास"), color = p.green)
                        }
                    }
                } else {
                    CircularProgressIndicator(color = p.green)
                }
            }
        }
        // The early return keeps the editor out of composition until a document exists.
        return
    }
    // [key] rebuilds the editor tree whenever the active document changes.
    key(d.id) {
        // Because of the surrounding key, the saver and store remembered inside DocEditor are
        // created once per document id and discarded when the id changes.
        DocEditor(router, d)
    }
}

/**
 * This scope lives for the process on the main dispatcher and is not tied to any composition. Its
 * SupervisorJob keeps one failing child from cancelling the others.
 */
internal val saveScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

private fun readDoc(state: MutableState<WsDoc>): WsDoc = state.value
private fun readString(state: MutableState<String>): String = state.value
private fun readInt(state: MutableIntState): Int = state.intValue

/**
 * Renders one loaded document for editing. It owns the UI state (sheets, focus, drag offset,
 * measured heights) and delegates the document content to a DocSaver seeded with the loaded
 * document. Every edit callback below goes through the docEditor helpers, which do nothing to the
 * blocks when canEdit is false.
 */
@Composable
private fun DocEditor(router: Router, doc: WsDoc) {
    val ws = paper()
    val context = LocalContext.current
    // Preferences are loaded once when the editor enters composition. nepaliDigits is read from
    // WsPrefs directly below.
    LaunchedEffect(Unit) { WsPrefs.load(context) }
    val scope = rememberCoroutineScope()
    // The store and saver are remembered without keys. Combined with key(d.id) in the caller, they
    // live exactly as long as one document's editor. From here on, the saver holds the working
    // title and block list.
    val store = remember { WsStore(scope) }
    val saver = remember { DocSaver(doc.id, doc) }
    val canEdit = doc.canEdit
    val nepaliDigits = WsPrefs.nepaliDigits
    // ctx is rebuilt only when the digit preference or edit permission changes, and it is provided
    // to descendants through LocalWs.
    val ctx = remember(nepaliDigits, canEdit) { WsCtx(router.userId, doc.id, nepaliDigits, canEdit, store) }

    val botState = remember { BotPanelState() }
    var sheetOpen by remember { mutableStateOf(false) }
    var botOpen by remember { mutableStateOf(false) }
    // The State objects themselves are kept so the top-level helpers can write them. The delegated
    // vars are for reads and writes inside this function. A null insertAt means no insert sheet; a
    // number is the index where the next inserted block will go.
    val insertAtState = remember { mutableStateOf<Int?>(null) }
    var insertAt by insertAtState
    val focusIdState = remember { mutableStateOf<String?>(null) }
    val focusId by focusIdState
    val dragIdState = remember { mutableStateOf<String?>(null) }
    var dragId by dragIdState
    val dragDyState = remember { mutableFloatStateOf(0f) }
    var dragDy by dragDyState
    // Holds the last measured height in pixels per block id. It is filled by onSizeChanged and
    // read by the drag logic. It is a plain map, so writing it never triggers recomposition, and
    // entries for deleted blocks remain.
    val heightsPx = remember { HashMap<String, Int>() }
    // This must match the 6.dp spacedBy of the block column. A neighbour's height plus this gap is
    // the distance a dragged block moves to take that neighbour's slot.
    val gapPx = with(LocalDensity.current) { 6.dp.roundToPx() }

    // Back leaves the editor.
    BackHandler(enabled = true) { docEditorLeave(saver, router) }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Flushing on ON_STOP persists edits when the app goes to the background. The flush in
    // onDispose covers leaving the screen by any route, and it runs after the observer is removed.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) saver.flushNow()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer); saver.flushNow() }
    }

    // Clears the flash message four seconds after it is set. The effect is keyed on the value, so
    // a new message restarts the timer, and a null value ends the effect without waiting.
    LaunchedEffect(saver.flash) { if (saver.flash != null) { delay(4000); saver.flash = null } }

    // Read from the saver on each recomposition. Edits replace this list rather than mutating it,
    // so the reference always reflects the latest state.
    val blocks = saver.blocks
    // The distinct add-on ids present in the document. They are used for the top bar count, the
    // sheet's enabled toggles, and DigiBot's isOn check.
    val addons = blocks.mapNotNull { (it as? Block.Addon)?.addon }.toSet()
    // When an add-on appears in several blocks, only the config of its first block is kept,
    // because later blocks are skipped once the key is in the map.
    val addonConfigs = buildMap<String, AddonConfig> {
        blocks.forEach { b -> if (b is Block.Addon && b.addon !in this) put(b.addon, b.config) }
    }

    CompositionLocalProvider(LocalWs provides ctx) {
        Box(Modifier.fillMaxSize().background(ws.bg)) {
            Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
                val actions = buildList {
                    // The label shows the digits the toggle will switch to, so it reads "123"
                    // while Nepali digits are on. Tapping it saves the opposite setting.
                    add(TopAction(Icons.Outlined.Translate, if (nepaliDigits) "123" else "१२३") { WsPrefs.set(context, !nepaliDigits) })
                    // The add-ons entry is offered only to editors. With two add-ons present, the
                    // label gets the suffix " (2)", with the number formatted through ctx.num.
                    if (canEdit) add(
                        TopAction(
                            Icons.Outlined.Extension,
                            nl("Add-ons", "एड-अन", "ऐड-ऑन") +
                                (if (addons.isNotEmpty()) " (${ctx.num(addons.size)})" else "")
                        ) { sheetOpen = true },
                    )
                }
                // The title is left empty because the document title is edited in the body. The
                // save indicator goes in the actions slot, and the other actions go in the
                // overflow.
                GlobalTopBar(
                    title = "",
                    onBack = { docEditorLeave(saver, router) },
                    overflow = actions,
                    statusBar = false,
                    actions = { topBarContent(saver) }
                )

                // Scrolling is disabled while a block is being dragged, so the vertical gesture
                // moves the block instead of the list. The 96dp bottom padding keeps the last
                // block clear of the floating button.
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
                        // The 28dp start inset used when editable matches the 28dp drag handle in
                        // front of each block, so the title lines up with the block content.
                        ToneIcon(WsIcons.forDoc(doc.icon), "income", 44.dp, 24.dp)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            val titleStyle = TextStyle(color = ws.ink, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                            // Input is capped at 200 characters and newlines become spaces,
                            // keeping the title on one line. Each change calls touch, so the title
                            // is saved through the same saver as the blocks.
                            BasicTextField(
                                value = saver.title,
                                onValueChange = { saver.title = it.take(200).replace("\n", " "); saver.touch(scope) },
                                readOnly = !canEdit,
                                textStyle = titleStyle,
                                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                                cursorBrush = SolidColor(ws.green),
                                decorationBox = { inner ->
                                    if (saver.title.isEmpty()) {
                                        // The placeholder is drawn only while the title is empty,
                                        // with the field's own content drawn over it.
                                        Text(nl("Untitled document", "शीर्षकविहीन कागजात"),
                                            style = titleStyle.copy(color = ws.ink3))
                                    }
                                    inner()
                                }
                            )
                            // Any role other than "owner" shows a badge. "view" gets the view-only
                            // label, and every other role gets the shared label.
                            if (doc.role != "owner") Text(
                                if (doc.role == "view") nl("View only", "हेर्न मात्र") else nl("Shared with you", "तपाईंसँग साझा"),
                                Modifier.padding(top = 4.dp).clip(RoundedCornerShape(6.dp)).background(ws.surface2)
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                                color = ws.ink2, fontSize = 11.sp
                            )
                        }
                    }

                    // key(b.id) makes per-row state, such as the open menu and the pointer
                    // handlers, follow the block when it moves, rather than stay at its index.
                    blocks.forEachIndexed { index, b ->
                        key(b.id) {
                            // Only the dragged row is raised, shadowed and shifted by dragDy. The
                            // shift is applied in graphicsLayer, so it moves the drawing without
                            // relaying out the column.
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
                                    // Each editable row has its own menu flag, opened by a tap on
                                    // the handle.
                                    var menu by remember { mutableStateOf(false) }
                                    Box {
                                        Icon(
                                            Icons.Outlined.DragIndicator,
                                            contentDescription = nl("Block options. Long-press and drag to move.", "ब्लक विकल्प। सार्न थिचेर तान्नुहोस्।"),
                                            Modifier.padding(top = 6.dp).size(28.dp)
                                                .clip(RoundedCornerShape(8.dp))
                                                .pointerInput(b.id) { detectTapGestures(onTap = { menu = true }) }
                                                .pointerInput(b.id) {
                                                    // The drag handler receives the State objects and
                                                    // the heights map rather than their values, so a
                                                    // gesture spanning many recompositions always reads
                                                    // the current offset and sizes.
                                                    detectBlockDrag(b, dragIdState, dragDyState,
                                                        saver, heightsPx, gapPx, canEdit, scope)
                                                }.padding(4.dp),
                                            tint = if (dragging) ws.green else ws.ink3
                                        )
                                        // canUp and canDown come from this composition's index;
                                        // for example, the first block has canUp false. The move
                                        // helpers also bound-check, so a stale index leaves the
                                        // list unchanged. Insert sets insertAt to index + 1, so
                                        // the new block lands directly after this one.
                                        BlockMenu(
                                            expanded = menu, onDismiss = { menu = false }, block = b,
                                            canUp = index > 0,
                                            canDown = index < blocks.size - 1,
                                            onUp = { docEditorMove(canEdit, saver, scope, index, -1) },
                                            onDown = { docEditorMove(canEdit, saver, scope, index, 1) },
                                            onInsert = { insertAt = index + 1 },
                                            onLevel = { lvl ->
                                                docEditorUpdate(canEdit, saver, scope) { list ->
                                                    list.map { if (it.id == b.id && it is Block.Heading) it.copy(level = lvl) else it }
                                                }
                                            },
                                            onDelete = { docEditorRemoveAt(canEdit, saver, scope, index) }
                                        )
                                    }
                                }
                                Box(Modifier.weight(1f)) {
                                    // Changes replace the block whose id matches. An add-on config
                                    // change applies only if that block is still an Addon, and it
                                    // affects this one block rather than every block of the same
                                    // add-on.
                                    BlockView(
                                        b, canEdit, focusId == b.id,
                                        onChange = { nb ->
                                            docEditorUpdate(canEdit, saver, scope) { list -> list.map { if (it.id == b.id) nb else it } }
                                        },
                                        onAddonConfig = { cfg ->
                                            docEditorUpdate(canEdit, saver, scope) { list ->
                                                list.map { if (it.id == b.id && it is Block.Addon) it.copy(config = cfg) else it }
                                            }
                                        }
                                    )
                                }
                            }
                        }
                    }

                    // The add row sets insertAt to blocks.size, so a block chosen in the sheet is
                    // appended at the end.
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

            // The DigiBot button is shown whether or not the user can edit.
            ExtendedFloatingActionButton(
                onClick = { botOpen = true },
                modifier = Modifier.align(Alignment.BottomEnd)
                    .navigationBarsPadding().imePadding().padding(16.dp),
                containerColor = ws.green, contentColor = ws.onGreen,
                icon = { Icon(Icons.Outlined.AutoAwesome, null) },
                text = { Text(nl("Ask DigiBot", "डिजिबटलाई सोध्नुहोस्")) }
            )
            // The banner is visible while the saver has a flash message, which the effect above
            // clears after four seconds.
            AnimatedVisibility(
                visible = saver.flash != null,
                modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
                    .padding(start = 16.dp, end = 16.dp, bottom = 84.dp),
                enter = fadeIn(), exit = fadeOut()
            ) {
                FlashBanner(saver, ws)
            }
        }

        // Toggling an add-on on here appends a new block at the end. Toggling it off removes every
        // block of that add-on.
        if (sheetOpen) AddonsSheet(
            enabled = addons, configs = addonConfigs,
            onToggle = { id, on -> docEditorToggleAddon(canEdit, saver, scope, insertAtState, id, on) },
            onConfig = { id, cfg -> docEditorConfigAddon(canEdit, saver, scope, id, cfg) },
            nepali = nepaliDigits,
            onNepali = { WsPrefs.set(context, it) },
            onClose = { sheetOpen = false }
        )
        // The insert sheet is open whenever insertAt holds an index. Both insert paths reset
        // insertAt to null after inserting, which closes the sheet.
        insertAt?.let { at ->
            InsertSheet(
                onText = { block -> docEditorInsert(canEdit, saver, scope, focusIdState, insertAtState, at, block) },
                onAddon = { id -> docEditorAddAddon(canEdit, saver, scope, insertAtState, id, at) },
                onClose = { insertAt = null }
            )
        }
        // Turning an add-on on from DigiBot inserts its block at index 0, at the top of the
        // document.
        if (botOpen) DigiBotPanel(
            state = botState,
            isOn = { it in addons },
            onTurnOn = { id -> docEditorAddAddon(canEdit, saver, scope, insertAtState, id, 0) },
            onClose = { botOpen = false }
        )
    }
}

private fun docEditorLambda24(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun docEditorLambda25(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun docEditorLambda27(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun docEditorLambda28(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun docEditorLambda30(state: MutableState<Int?>): Int? {
    return state.value
}

private fun docEditorLambda33(state: MutableState<String>): String {
    return state.value
}

private fun docEditorLambda36(state: MutableState<String>): String {
    return state.value
}

private fun dragOffset(state: MutableFloatState): Float {
    return state.floatValue
}

private fun setInsertAt(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setFocusId(state: MutableState<String?>, value: String) {
    state.value = value
}

private fun setDragOffset(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

/** The save indicator in the editor's top bar; Retry saves again at once. */
@Composable
private fun topBarContent(saver: DocSaver) {
    // A null saver error becomes an empty description for the error icon. Retry flushes
    // immediately instead of waiting for the next save.
    SaveIndicator(saver.state, saver.error ?: "", onRetry = { saver.flushNow() })
}

// ── block ops ───────────────────────────────────────────────────────────

private fun docEditorLeave(saver: DocSaver, router: Router) {
    // Flushing happens before navigation, so pending edits are sent while the saver is still in
    // use. Disposal then flushes a second time.
    saver.flushNow()
    router.go(Screen.Workspace)
}

/**
 * This is the single path for every block edit. When z is false, it returns without calling the
 * transform and without triggering a save. Otherwise, the transform receives the current list, its
 * result becomes the saver's list, and touch schedules saving on the given scope.
 */
private fun docEditorUpdate(
    z: Boolean,
    saver: DocSaver,
    scope: CoroutineScope,
    function: (List<Block>) -> List<Block>
) {
    if (!z) {
        return
    }
    saver.blocks = function(saver.blocks)
    saver.touch(scope)
}

private fun docEditorInsert(
    z: Boolean,
    saver: DocSaver,
    scope: CoroutineScope,
    state: MutableState<String?>,
    state1: MutableState<Int?>,
    i: Int,
    block: Block
) {
    // The block is inserted first. Then focus moves to its id, so BlockView receives focused as
    // true, and the insert sheet closes.
    docEditorUpdate(z, saver, scope) { insertBlockAt(i, block, it) }
    setFocusId(state, block.id)
    setInsertAt(state1, null)
}

/**
 * The index is clamped into 0..size. For example, 7 on a three-block list appends at index 3, and
 * -1 inserts at 0.
 */
private fun insertBlockAt(i: Int, b: Block, it: List<Block>): List<Block> {
    val list = it.toMutableList()
    list.add(i.coerceIn(0, list.size), b)
    return list
}

/**
 * Deleting when one block or none is left yields a single new empty paragraph with a fresh id, so
 * the document never ends up without blocks. Otherwise, only index i is dropped: [A, B, C] with i
 * = 1 becomes [A, C], and an out-of-range i removes nothing.
 */
private fun docEditorRemoveAt(z: Boolean, saver: DocSaver, scope: CoroutineScope, i: Int) {
    docEditorUpdate(z, saver, scope) { list ->
        if (list.size <= 1) {
            listOf(Block.Paragraph(blockId(), ""))
        } else {
            list.filterIndexed { index, _ -> index != i }
        }
    }
}

private fun docEditorMove(z: Boolean, saver: DocSaver, scope: CoroutineScope, i: Int, i1: Int) {
    // i1 is the direction: -1 swaps with the block above and 1 with the block below.
    docEditorUpdate(z, saver, scope) { swapWithNeighbour(i, i1, it) }
}

/**
 * Swaps index i with index i + i1 only when both indices are inside the list; otherwise the input
 * list is returned unchanged. For example, i = 2 and i1 = -1 on four blocks swaps positions 2 and
 * 1, while i = 0 and i1 = -1 targets -1 and changes nothing.
 */
private fun swapWithNeighbour(i: Int, i1: Int, it: List<Block>): List<Block> {
    val i2 = i1 + i
    var list = it
    if (i >= 0 && i < it.size && i2 >= 0 && i2 < it.size) {
        val mutable = it.toMutableList()
        val block = mutable[i]
        mutable[i] = mutable[i2]
        mutable[i2] = block
        list = mutable
    }
    return list
}

/**
 * Creates a new Addon block with a fresh id and a default config chosen by the add-on id: "tasks"
 * and "loans" each get their own default, and every other id gets a third. A null integer appends
 * the block at the end. The insert sheet is closed afterwards, whether or not the edit was
 * allowed.
 */
private fun docEditorAddAddon(
    z: Boolean,
    saver: DocSaver,
    scope: CoroutineScope,
    state: MutableState<Int?>,
    s: String,
    integer: Int? = null
) {
    val addon = Block.Addon(
        blockId(),
        s,
        if (s == "tasks") {
            AddonConfig(null, null, null, null, null, "doc", null, null, null)
        } else if (s == "loans") {
            AddonConfig(null, null, null, null, null, null, null, null, "lent")
        } else {
            AddonConfig("current")
        }
    )
    docEditorUpdate(z, saver, scope) { insertAddonAt(integer, addon, it) }
    setInsertAt(state, null)
}

private fun insertAddonAt(integer: Int?, b: Block.Addon, it: List<Block>): List<Block> {
    val list = it.toMutableList()
    // A null index means the end of the list. Any given index is clamped into 0..size, so 0 puts
    // the block first and a large value appends it.
    list.add((integer ?: list.size).coerceIn(0, list.size), b)
    return list
}

private fun docEditorToggleAddon(
    z: Boolean,
    saver: DocSaver,
    scope: CoroutineScope,
    state: MutableState<Int?>,
    s: String,
    z1: Boolean
) {
    // Turning an add-on on always appends a new block, because no index is passed, even if that
    // add-on is already present.
    if (z1) {
        docEditorAddAddon(z, saver, scope, state, s)
        return
    }
    // Turning an add-on off removes every Addon block with this id, including duplicates.
    docEditorUpdate(z, saver, scope) { l ->
        l.filter { !(it is Block.Addon && it.addon == s) }
    }
}

private fun docEditorConfigAddon(
    z: Boolean,
    saver: DocSaver,
    scope: CoroutineScope,
    s: String,
    config: AddonConfig
) {
    // The config is written to every Addon block of this add-on, unlike the per-block config
    // callback in the editor.
    docEditorUpdate(z, saver, scope) { l ->
        l.map { block ->
            if (block is Block.Addon && block.addon == s) block.copy(config = config) else block
        }
    }
}

/**
 * Handles one drag step. f is the pointer movement added to the offset, s is the dragged block's
 * id, map holds the measured heights, and i is the gap. After a swap, the offset is reduced by the
 * distance the block's slot moved, so the block stays under the finger. At most one swap happens
 * per call, and a block missing from the list only updates the offset.
 */
internal fun docEditorOnDrag(
    saver: DocSaver,
    map: HashMap<String, Int>,
    i: Int,
    state: MutableFloatState,
    z: Boolean,
    scope: CoroutineScope,
    s: String,
    f: Float
) {
    // The offset accumulates across steps and is only reduced when a swap happens.
    setDragOffset(state, dragOffset(state) + f)
    val blocks = saver.blocks
    val i1 = blocks.indexOfFirst { it.id == s }
    if (i1 >= 0) {
        // A positive offset means dragging down, which is only possible when a block exists below.
        if (dragOffset(state) > 0.0f && i1 < blocks.size - 1) {
            // If the neighbour has not been measured yet, there is no height, and no swap happens
            // on this step.
            val integer = map[blocks[i1 + 1].id]
            if (integer != null) {
                val i2 = integer + i
                val f1 = dragOffset(state)
                val f2 = i2.toFloat()
                // The block swaps once it has moved past half of the neighbour's slot. For a
                // neighbour 100px tall with a 16px gap, the slot is 116, and the swap happens once
                // the offset exceeds 58.
                if (f1 > f2 / 2.0f) {
                    docEditorMove(z, saver, scope, i1, 1)
                    // An offset of 60 becomes -56 here, because the block's resting position moved
                    // down 116px.
                    setDragOffset(state, dragOffset(state) - f2)
                    return
                }
            }
        } else if (dragOffset(state) < 0.0f && i1 > 0) {
            // This mirrors the downward case for a block above, using the offset's magnitude.
            val integer = map[blocks[i1 - 1].id]
            if (integer != null) {
                val i2 = integer + i
                val f1 = -dragOffset(state)
                val f2 = i2.toFloat()
                if (f1 > f2 / 2.0f) {
                    docEditorMove(z, saver, scope, i1, -1)
                    // Adding the slot size moves the offset back toward zero, since the resting
                    // position moved up.
                    setDragOffset(state, dragOffset(state) + f2)
                }
            }
        }
    }
}

/** Compact autosave indicator. Localized; the error icon carries the description as a11y text. */
@Composable
private fun SaveIndicator(state: SaveState, description: String, onRetry: () -> Unit) {
    val colors = paper()
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Saved shows a cloud icon. Dirty and Saving show text only. Conflict uses the warning
        // color. Error shows the description as the icon's accessibility text, plus a Retry link
        // that calls onRetry.
        when (state) {
            SaveState.Saved -> {
                Icon(
                    Icons.Outlined.CloudDone,
                    null,
                    Modifier.size(15.dp),
                    tint = colors.ink3
                )
                Spacer(Modifier.width(4.dp))
                Text(nl("Saved", "सुरक्षित", "सहेजा गया"), color = colors.ink3, fontSize = 12.sp)
            }
            SaveState.Dirty -> {
                Text(nl("Editing", "सम्पादन हुँदै"), color = colors.ink3, fontSize = 12.sp)
            }
            SaveState.Saving -> {
                Text(nl("Saving…", "सुरक्षित गर्दै…"), color = colors.ink3, fontSize = 12.sp)
            }
            SaveState.Conflict -> {
                Text(nl("Updated", "अद्यावधिक"), color = colors.warning, fontSize = 12.sp)
            }
            SaveState.Error -> {
                Icon(
                    Icons.Outlined.CloudOff,
                    description,
                    Modifier.size(15.dp),
                    tint = colors.danger
                )
                Spacer(Modifier.width(4.dp))
                Text(nl("Not saved", "सुरक्षित भएन"), color = colors.danger, fontSize = 12.sp)
                val s1 = nl("Retry", "फेरि")
                Text(
                    s1,
                    Modifier
                        .padding(start = 6.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .clickable(onClick = onRetry)
                        .padding(4.dp),
                    color = colors.green,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

// Pill-shaped clickable chip that lays out its content in a row.
@Composable
fun Pill(
    onClick: () -> Unit,
    selected: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    // RoundedCornerShape(50) is a percentage, which gives fully rounded ends. Clipping before
    // clickable keeps the ripple inside the pill. Selection swaps both the fill and the border
    // colors.
    val p = paper()
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) p.greenTint else p.surface)
            .border(0.5.dp, if (selected) p.green else p.border, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        content = content,
    )
}

// Dropdown of block actions: insert, move up or down, heading level, delete.
@Composable
private fun BlockMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    block: Block,
    canUp: Boolean,
    canDown: Boolean,
    onUp: () -> Unit,
    onDown: () -> Unit,
    onInsert: () -> Unit,
    onLevel: (Int) -> Unit,
    onDelete: () -> Unit,
) {
    val p = paper()
    // Each item calls onDismiss before its action, so the menu closes before the list changes.
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss, containerColor = p.surface) {
        DropdownMenuItem(
            text = { Text("Insert paragraph after", color = p.ink) },
            onClick = { onDismiss(); onInsert() },
            leadingIcon = { Ico(Icons.Outlined.Add, tint = p.green, size = 16.dp) },
        )
        // The move items are disabled through enabled and also greyed through the text color, so
        // they show as inactive at the first or last position.
        DropdownMenuItem(
            text = { Text("Move up", color = if (canUp) p.ink else p.ink4) },
            onClick = { onDismiss(); onUp() },
            leadingIcon = { Ico(Icons.Outlined.ArrowUpward, tint = p.ink3, size = 16.dp) },
            enabled = canUp,
        )
        DropdownMenuItem(
            text = { Text("Move down", color = if (canDown) p.ink else p.ink4) },
            onClick = { onDismiss(); onDown() },
            leadingIcon = { Ico(Icons.Outlined.ArrowDownward, tint = p.ink3, size = 16.dp) },
            enabled = canDown,
        )
        // Heading levels 1 to 3 are offered only for heading blocks, with the current level shown
        // in green.
        if (block is Block.Heading) {
            (1..3).forEach { lvl ->
                DropdownMenuItem(
                    text = { Text("Heading $lvl", color = if (block.level == lvl) p.green else p.ink) },
                    onClick = { onDismiss(); onLevel(lvl) },
                    leadingIcon = {
                        Text(
                            "H$lvl",
                            style = MaterialTheme.nepaTypography.monoTiny,
                            color = if (block.level == lvl) p.green else p.ink3,
                        )
                    },
                )
            }
        }
        HorizontalDivider(color = p.border)
        // A divider separates the destructive item. Deleting the last remaining block leaves an
        // empty paragraph through docEditorRemoveAt.
        DropdownMenuItem(
            text = { Text("Delete block", color = p.danger) },
            onClick = { onDismiss(); onDelete() },
            leadingIcon = { Ico(Icons.Outlined.Delete, tint = p.danger, size = 16.dp) },
        )
    }
}
