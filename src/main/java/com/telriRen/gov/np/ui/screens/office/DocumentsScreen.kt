/*
 * Lists office documents in two tabs, server-stored files on tab 0 and the user's vault files on
 * tab 1, and lets the user create, import, open, share, rename and delete them. The lists and the
 * selected tab are read from and written to DocumentsCache, so the screen can show the last loaded
 * lists at once while load() refreshes them on entry and on pull-to-refresh. Create, import, share
 * and rename set `busy`, which shows an overlay and gates new starts, and clear it in a finally
 * block. Rename and delete run through dialogs driven by the `renaming` and `deleting` state.
 */
package com.telriRen.gov.np.ui.screens.office

import android.net.Uri
import android.text.format.DateUtils
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.Slideshow
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.OfficeApi
import com.telriRen.gov.np.core.OfficeFormats
import com.telriRen.gov.np.core.OfficeTarget
import com.telriRen.gov.np.ui.components.GlobalTopBar
import com.telriRen.gov.np.ui.theme.PaperColors
import com.telriRen.gov.np.ui.theme.paper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Documents — the home for office documents. Two tabs: "Office"
 * (server-stored DigiNepal Docs) and "Files" (vault documents), a FAB menu
 * to create a new document/spreadsheet/presentation or import one, and
 * per-row open/share/rename/delete actions.
 */

/** Document-type accent colours. */
private val DOC_BLUE = Color(0xFF2B5797)
private val SHEET_GREEN = Color(0xFF1E7145)
private val SLIDE_ORANGE = Color(0xFFC6532A)
private val PDF_RED = Color(0xFFB0102F)

/**
 * Rows are built from DocumentsCache.office and DocumentsCache.files rather than local state, so
 * anything that reassigns those fields (load, delete and its rollback) is what changes the lists.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DocumentsScreen(router: Router) {
    val colors = paper()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Seeded from the cache, and every navigation away writes it back, so returning from the
    // editor reopens the same tab.
    var tab by remember { mutableIntStateOf(DocumentsCache.tab) }
    var refreshing by remember { mutableStateOf(false) }
    // One error per list. The list rendering shows it only while that list is null, so a failed
    // refresh over cached data leaves the old rows visible with no banner.
    var officeError by remember { mutableStateOf<String?>(null) }
    var filesError by remember { mutableStateOf<String?>(null) }
    // Null means idle. Otherwise it is the label shown in the overlay, and while it is set
    // create() returns early and the FAB and top-bar button do nothing.
    var busy by remember { mutableStateOf<String?>(null) }
    var newMenu by remember { mutableStateOf(false) }
    // A non-null value shows the rename dialog for that file. Clearing it closes the dialog.
    var renaming by remember { mutableStateOf<OfficeApi.OfficeFile?>(null) }
    // A non-null value shows the delete confirmation for that file.
    var deleting by remember { mutableStateOf<OfficeApi.OfficeFile?>(null) }

    fun toast(msg: String) = Toast.makeText(context, msg, Toast.LENGTH_LONG).show()

    /** Reloads both lists one after the other; the UI branches on `tab`. */
    fun load() = scope.launch {
        // Office list — independent of identity.
        try { DocumentsCache.office = OfficeApi.list(); officeError = null }
        catch (e: Exception) { officeError = e.message ?: "Couldn't load your documents." }
        // Files list — only when there is a user id.
        val uid = router.userId
        // With an empty user id the vault request is skipped and the files list keeps its previous
        // value. If it was never loaded, the Files tab stays on its spinner.
        if (uid.isNotEmpty()) {
            // The cache is assigned only on success, so a failure keeps the last good list and
            // just records the message.
            try { DocumentsCache.files = OfficeApi.vaultDocs(uid); filesError = null }
            catch (e: Exception) { filesError = e.message ?: "Couldn't load your files." }
        }
        // Cleared only after both requests finish, so the pull indicator covers the whole reload.
        refreshing = false
    }

    /** Remember the tab, then route back to where Documents was opened
     *  from, or Apps. */
    fun goBack() {
        // Saved before leaving so the next visit restores the tab.
        DocumentsCache.tab = tab
        // Returning to Documents or to the editor is redirected to Apps, as is a missing return
        // target. Any other recorded screen is used as is.
        when (val ret = router.documentsReturn) {
            Screen.Documents, Screen.OfficeEditor, null -> router.go(Screen.Apps)
            else -> router.go(ret)
        }
    }

    /** Open a DigiNepal Docs file in the editor. */
    fun openOffice(file: OfficeApi.OfficeFile) {
        DocumentsCache.tab = tab
        // The "office" target also carries the file's protected flag. The vault target below omits
        // it.
        router.openOfficeEditor(OfficeTarget("office", file.id, file.name, file.protected))
    }

    /** Open a vault file in the editor. */
    fun openVault(file: Api.VaultFile) {
        DocumentsCache.tab = tab
        router.openOfficeEditor(OfficeTarget("vault", file.id, file.name))
    }

    /** Create a blank server-stored document of `kind` and open it. */
    fun create(kind: String) {
        // Ignores taps while another action is running, so a double tap cannot create two files.
        if (busy != null) return
        // The label follows the kind: "xlsx" gives spreadsheet, "pptx" gives presentation, and any
        // other value, including "docx", gives document.
        busy = when (kind) { "xlsx" -> "Creating spreadsheet"; "pptx" -> "Creating presentation"; else -> "Creating document" }
        scope.launch {
            try {
                val created = OfficeApi.create(kind)
                // The new file is opened directly. The list is not reloaded here.
                openOffice(created)
            } catch (e: Exception) {
                toast(e.message ?: "Couldn't create the document.")
            } finally { busy = null }
        }
    }

    /** Download + write a server file and hand it to the share sheet. */
    fun shareOffice(file: OfficeApi.OfficeFile) {
        // No busy check here. The row menu is reachable even while the overlay shows.
        busy = "Preparing to share"
        scope.launch {
            try {
                val data = OfficeApi.download(file.id)
                // Writing the downloaded bytes to a local file runs on the IO dispatcher. The
                // download call itself is not moved off the current dispatcher here.
                val out = withContext(Dispatchers.IO) { OfficeShare.file(context, file, data) }
                // The MIME type comes from the server file's `ext` field. The vault variant below
                // derives it from the file name instead.
                OfficeShare.share(context, out, OfficeFormats.mimeFor(file.ext), "Share")
            } catch (e: Exception) {
                toast(e.message ?: "Couldn't share the document.")
            } finally { busy = null }
        }
    }

    /** Download + write a vault file and hand it to the share sheet. */
    fun shareVault(file: Api.VaultFile) {
        busy = "Preparing to share"
        scope.launch {
            try {
                val data = OfficeApi.downloadVault(file.id)
                val out = withContext(Dispatchers.IO) { OfficeShare.file(context, file, data) }
                // For example, a name ending in ".xlsx" gives the extension that mimeFor maps to
                // the spreadsheet type.
                OfficeShare.share(context, out, OfficeFormats.mimeFor(OfficeFormats.extOf(file.name)), "Share")
            } catch (e: Exception) {
                toast(e.message ?: "Couldn't share the file.")
            } finally { busy = null }
        }
    }

    // The Unit key runs the initial load once per entry into composition. `refreshing` stays
    // false, so only the per-list spinners show.
    LaunchedEffect(Unit) { load() }

    // Always enabled, so system back takes the same path as the top-bar arrow.
    BackHandler(enabled = true) { goBack() }

    // The result callback receives null when the picker is dismissed, and then nothing happens.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        busy = "Uploading"
        scope.launch {
            try {
                // Reading the content URI happens on IO.
                val bytes = withContext(Dispatchers.IO) { OfficeShare.readBytes(context, uri) }
                // The upload name is the picker's display name passed through sanitizeName. On
                // success the uploaded file opens in the editor.
                val added = OfficeApi.upload(bytes, OfficeFormats.sanitizeName(OfficeShare.displayName(context, uri)))
                openOffice(added)
            } catch (e: Exception) {
                Toast.makeText(context, e.message ?: "Couldn't upload the file.", Toast.LENGTH_LONG).show()
            } finally {
                busy = null
            }
        }
    }

    // Children stack in order: the list column, then the FAB, then the busy overlay, so the
    // overlay draws above both.
    Box(modifier = Modifier.fillMaxSize().background(colors.bg)) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            // The top-bar action launches the same import picker as the FAB's "Import file…" item
            // and is disabled while busy.
            GlobalTopBar(
                title = "Documents", subtitle = "DigiNepal Docs",
                onBack = { goBack() },
                actions = {
                    IconButton(onClick = { picker.launch(OfficeFormats.PICKER_MIMES) }, enabled = busy == null) {
                        Icon(Icons.Filled.MoreVert, contentDescription = null)
                    }
                },
            )
            // Tab indices match the `tab` values the list branches on: 0 is Office and 1 is Files.
            TabRow(
                selectedTabIndex = tab, containerColor = colors.bg,
                contentColor = colors.green,
            ) {
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("Office") })
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Files") })
            }

            // onRefresh sets `refreshing` before calling load(), which clears it when both
            // requests are done.
            PullToRefreshBox(
                isRefreshing = refreshing, onRefresh = { refreshing = true; load() },
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                // Snapshotted once per composition of this block, so one pass renders a consistent
                // pair of lists.
                val office = DocumentsCache.office
                val files = DocumentsCache.files
                // The 100.dp bottom padding lets the last rows scroll clear of the floating
                // button.
                LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 100.dp)) {
                    if (tab == 0) {
                        // ── Office (DigiNepal Docs) — server documents ──
                        if (officeError != null && office == null) {
                            // The `!!` is needed because a delegated `var` cannot be smart-cast
                            // even after the null check. Retry reloads both lists.
                            item { ErrorLine(officeError!!, colors, { load() }) }
                        }
                        when {
                            // Null means not loaded yet, which is distinct from an empty list.
                            office == null -> item { Loading(colors) }
                            // A loaded but empty list shows the empty-state prompt instead of
                            // rows.
                            office.orEmpty().isEmpty() -> item {
                                Empty(
                                    colors, Icons.Outlined.Description, "No documents yet",
                                    "Tap + to create a document, spreadsheet, or presentation, or import an existing file.",
                                )
                            }
                            else -> itemsIndexed(office.orEmpty(), key = { _, f -> f.id }) { _, file ->
                                val (ext, protected) = OfficeFormats.extOf(file.name) to file.protected
                                // The size comes first when positive, and the separator is added
                                // only if something precedes the time. For example, size > 0 with
                                // time "2 days ago" gives "<size> · 2 days ago". Size 0 gives just
                                // "2 days ago", and a zero timestamp with size 0 gives an empty
                                // subtitle that DocRow hides.
                                val subtitle = buildString {
                                    if (file.size > 0) append(OfficeFormats.formatSize(file.size))
                                    val rel = relTime(file.createdMs)
                                    if (rel.isNotEmpty()) {
                                        if (isNotEmpty()) append(" · ")
                                        append(rel)
                                    }
                                }
                                // The name-derived extension wins. The server's `ext` field is
                                // used only when the name has none.
                                DocRow(
                                    colors = colors, name = file.name,
                                    ext = ext.ifEmpty { file.ext }, subtitle = subtitle,
                                    locked = protected,
                                    onOpen = { openOffice(file) },
                                    actions = listOf(
                                        "Open" to { openOffice(file) },
                                        "Share" to { shareOffice(file) },
                                        "Rename" to { renaming = file },
                                        "Delete" to { deleting = file },
                                    ),
                                )
                            }
                        }
                    } else {
                        // ── Files — vault docs (the Vault, unlocked) ──
                        if (filesError != null && files == null) {
                            // Same rule as the Office tab: the banner shows only when there is no
                            // cached vault list.
                            item { ErrorLine(filesError!!, colors, { load() }) }
                        }
                        when {
                            // Also remains the state when load() skipped the vault request for
                            // lack of a user id.
                            files == null -> item { Loading(colors) }
                            files.orEmpty().isEmpty() -> item {
                                Empty(
                                    colors, Icons.Outlined.Description, "No files yet",
                                    "Files saved in your secure Vault appear here. Tap + to import one to edit.",
                                )
                            }
                            else -> itemsIndexed(files.orEmpty(), key = { _, f -> f.id }) { _, file ->
                                val ext = OfficeFormats.extOf(file.name)
                                // Vault rows are never shown as locked and offer only Open and
                                // Share.
                                DocRow(
                                    colors = colors, name = file.name, ext = ext,
                                    subtitle = relTime(file.created_at_ms), locked = false,
                                    onOpen = { openVault(file) },
                                    actions = listOf(
                                        "Open" to { openVault(file) },
                                        "Share" to { shareVault(file) },
                                    ),
                                )
                            }
                        }
                    }
                }
            }
        }

        // ── FAB: New ▾ ──
        Box(modifier = Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(20.dp)) {
            // Taps are ignored while busy instead of disabling the button.
            ExtendedFloatingActionButton(
                onClick = { if (busy == null) newMenu = true },
                containerColor = colors.green, contentColor = colors.onGreen,
                text = { Text("New") },
                icon = { Icon(Icons.Filled.Add, contentDescription = null) },
            )
            // The menu is anchored inside the FAB's Box so it drops from the button.
            DropdownMenu(expanded = newMenu, onDismissRequest = { newMenu = false }) {
                // Each item closes the menu before acting, so the menu is gone before the busy
                // overlay appears.
                DropdownMenuItem(text = { Text("Document") }, onClick = { newMenu = false; create("docx") })
                DropdownMenuItem(text = { Text("Spreadsheet") }, onClick = { newMenu = false; create("xlsx") })
                DropdownMenuItem(text = { Text("Presentation") }, onClick = { newMenu = false; create("pptx") })
                // Import uses the same picker and MIME filter as the top-bar button.
                DropdownMenuItem(text = { Text("Import file…") }, onClick = { newMenu = false; picker.launch(OfficeFormats.PICKER_MIMES) })
            }
        }

        // ── Blocking busy overlay ──
        if (busy != null) {
            // A 25% black scrim over the whole screen, centred on a small status card.
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.25f)),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(colors.surface)
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The spinner and label sit in one pill.
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = colors.green, strokeWidth = 2.dp)
                    Spacer(Modifier.width(12.dp))
                    // The elvis operator is needed because `busy` is delegated and cannot be
                    // smart-cast inside this `if`.
                    Text(busy ?: "", color = colors.ink, fontSize = 14.sp)
                }
            }
        }
    }

    // ── Rename dialog (edits the name, keeps the extension) ──
    renaming?.let { file ->
        val ext = OfficeFormats.extOf(file.name).ifEmpty { file.ext }
        // Keyed on the file id, so opening the dialog for a different file resets the field to
        // that file's name without its extension.
        var text by remember(file.id) { mutableStateOf(OfficeFormats.stemOf(file.name)) }
        // Confirm closes the dialog first. It then rebuilds the name with the original extension,
        // skips the request if the name is unchanged, and disables itself while the text is blank.
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text("Rename") },
            text = {
                OutlinedTextField(
                    value = text, onValueChange = { text = it },
                    label = { Text("Name") }, singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        renaming = null
                        val newName = OfficeFormats.renamed(text, ext)
                        if (newName == file.name) return@TextButton
                        busy = "Renaming"
                        scope.launch {
                            try {
                                // After a successful rename, both lists are reloaded.
                                OfficeApi.rename(file, newName)
                                // load() launches its own coroutine, so `busy` is cleared before
                                // the reload finishes.
                                load()
                            } catch (e: Exception) {
                                Toast.makeText(context, e.message ?: "Couldn't rename the file.", Toast.LENGTH_LONG).show()
                            } finally { busy = null }
                        }
                    },
                    enabled = text.isNotBlank(),
                ) { Text("Rename") }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text("Cancel") } },
        )
    }

    // ── Delete confirmation (optimistic; restores on failure) ──
    deleting?.let { file ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Delete file?") },
            text = { Text("\"${file.name}\" will be deleted from DigiNepal Docs. This can't be undone.") },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    val before = DocumentsCache.office
                    DocumentsCache.office = before.orEmpty().filter { it.id != file.id }
                    scope.launch {
                        // The row was already removed from the cache before this call, so it
                        // disappears at once. No busy state is set for delete.
                        try { OfficeApi.delete(file.id) }
                        catch (e: Exception) {
                            // Restores the exact prior value, which is null if the list had never
                            // loaded, since the removal above used orEmpty().
                            DocumentsCache.office = before // roll back
                            Toast.makeText(context, e.message ?: "Couldn't delete the file.", Toast.LENGTH_LONG).show()
                        }
                    }
                }) { Text("Delete", color = colors.danger) }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Cancel") } },
        )
    }
}

/**
 * Maps an extension's family to an icon and accent colour. Any family not given its own colour
 * gets a neutral grey.
 */
private fun iconFor(ext: String): Pair<ImageVector, Color> =
    when (OfficeFormats.familyOf(ext)) {
        OfficeFormats.Family.Document -> Icons.Outlined.Description to DOC_BLUE
        OfficeFormats.Family.Spreadsheet -> Icons.Outlined.TableChart to SHEET_GREEN
        OfficeFormats.Family.Presentation -> Icons.Outlined.Slideshow to SLIDE_ORANGE
        OfficeFormats.Family.Pdf -> Icons.Outlined.PictureAsPdf to PDF_RED
        OfficeFormats.Family.Other -> Icons.Outlined.Description to Color(0xFF55534E)
    }

/** Epoch milliseconds → "2 days ago". */
private fun relTime(ms: Long): String {
    // A non-positive timestamp is treated as unknown, and an empty result lets callers drop the
    // time from the subtitle.
    if (ms <= 0L) return ""
    // Relative to the current clock, with minutes as the finest unit used.
    return DateUtils.getRelativeTimeSpanString(
        ms, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
    ).toString()
}

/**
 * One list row. A tap opens the file, and a long press or the trailing button opens the same
 * action menu built from `actions`, in list order.
 */
@Composable
private fun DocRow(
    colors: PaperColors, name: String, ext: String, subtitle: String,
    locked: Boolean, onOpen: () -> Unit, actions: List<Pair<String, () -> Unit>>,
) {
    // Menu visibility is local to each row, so each row has its own menu state.
    var menu by remember { mutableStateOf(false) }
    // Resolved from the extension each time the row composes.
    val (icon, tint) = iconFor(ext)
    // combinedClickable handles both the tap and the long press on the whole row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onLongClick = { menu = true }, onClick = onOpen)
            .padding(start = 16.dp, end = 4.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 42.dp tile with a 12%-alpha tint of the accent colour behind the icon.
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(tint.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
        }
        Spacer(Modifier.width(12.dp))
        // The weight lets the text column take the remaining width, so long names ellipsize before
        // reaching the menu button.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight keeps the lock icon in view by truncating the name first.
                Text(
                    name, color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                )
                // Only rows marked protected get the lock icon.
                if (locked) {
                    Spacer(Modifier.width(6.dp))
                    Icon(Icons.Filled.Lock, contentDescription = "Password-protected", tint = colors.ink3, modifier = Modifier.size(14.dp))
                }
            }
            // An empty subtitle is omitted entirely, so rows without a size or time are shorter.
            if (subtitle.isNotEmpty()) {
                Text(subtitle, color = colors.ink3, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Box {
            IconButton(onClick = { menu = true }) {
                Icon(Icons.Filled.MoreVert, contentDescription = "More", tint = colors.ink2)
            }
            // Each item hides the menu before running its action.
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                actions.forEach { (label, action) ->
                    DropdownMenuItem(text = { Text(label) }, onClick = { menu = false; action() })
                }
            }
        }
    }
    // The 70.dp inset is the 16.dp start padding plus the 42.dp icon tile plus the 12.dp spacer,
    // so the divider starts under the text.
    HorizontalDivider(
        modifier = Modifier.padding(start = 70.dp), thickness = 0.5.dp, color = colors.border,
    )
}

/**
 * Centred spinner used as the single item while a list is null.
 */
@Composable
private fun Loading(colors: PaperColors) {
    Box(modifier = Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = colors.green)
    }
}

/**
 * Empty-state block with an icon, a title and a centred explanatory body.
 */
@Composable
private fun Empty(colors: PaperColors, icon: ImageVector, title: String, body: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top,
    ) {
        Icon(icon, contentDescription = null, tint = colors.ink3, modifier = Modifier.size(40.dp))
        Spacer(Modifier.height(12.dp))
        Text(title, color = colors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Text(body, color = colors.ink2, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

/**
 * Error banner with the message on the left and a Retry button that calls onRetry.
 */
@Composable
private fun ErrorLine(msg: String, colors: PaperColors, onRetry: () -> Unit) {
    Row(
        modifier = Modifier.padding(16.dp).fillMaxWidth()
            .clip(RoundedCornerShape(12.dp)).background(colors.dangerTint)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(msg, color = colors.danger, fontSize = 13.sp, modifier = Modifier.weight(1f))
        TextButton(onClick = onRetry) { Text("Retry", color = colors.danger) }
    }
}
