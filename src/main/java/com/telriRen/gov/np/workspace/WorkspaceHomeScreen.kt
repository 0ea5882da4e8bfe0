/*
 * Shows the workspace home screen and the card composables it and its content use. The list is
 * seeded from WorkspaceCache, fetched once on entry and again on pull-to-refresh, and each
 * successful fetch updates both the screen state and the cache. State holders created in
 * WorkspaceHomeScreen (docs, err, busy, confirm, refreshing) are passed into loadDocs,
 * createWorkspace, removeDoc and WorkspaceHomeContent, so every change goes through those same
 * objects. Deleting runs through the confirm dialog before removeDoc, while createWorkspace lets
 * only one creation run at a time and opens the new document when it succeeds.
 */
package com.telriRen.gov.np.workspace

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.components.GlobalTopBar
import com.telriRen.gov.np.ui.components.BarButton
import com.telriRen.gov.np.ui.theme.PaperColors
import com.telriRen.gov.np.ui.theme.paper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Workspace home: the user's documents (pull-to-refresh, open, delete after
// confirmation) and the template strip for creating new documents.

@Composable
fun WorkspaceHomeScreen(router: Router) {
    val p = paper()
    val scope = rememberCoroutineScope()
    // Seeded from the cache so a list loaded on an earlier visit shows at once; a null value means
    // no list has loaded yet.
    val docs = remember { mutableStateOf(WorkspaceCache.docs) }
    val refreshing = remember { mutableStateOf(false) }
    // Error text for load, create and delete failures.
    val err = remember { mutableStateOf<String?>(null) }
    // Key of the template whose document is being created.
    val busy = remember { mutableStateOf<String?>(null) }
    // Document awaiting delete confirmation.
    val confirm = remember { mutableStateOf<WsDoc?>(null) }

    // Keyed on Unit, so it runs once each time the screen enters composition. It does not set
    // refreshing, so the pull indicator stays hidden during this first load.
    LaunchedEffect(Unit) {
        loadDocs(scope, docs, err, refreshing)
    }

    // takeUnless turns a return target of Workspace or WorkspaceDoc into null, and the elvis then
    // falls back to Home. If workspaceReturn is WorkspaceDoc, for example, back goes to Home, so
    // back never lands on another workspace screen.
    BackHandler { router.go(router.workspaceReturn.takeUnless {
        it == Screen.Workspace || it == Screen.WorkspaceDoc
    } ?: Screen.Home) }

    Column(
        Modifier
            .fillMaxSize()
            .background(p.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        GlobalTopBar(
            title = nl("Workspace", "कार्यक्षेत्र", "वर्कस्पेस"),
            onBack = {
                router.go(router.workspaceReturn.takeUnless {
                    // Same rule as the BackHandler above; the two must stay in step so that system
                    // back and the bar's back button lead to the same place.
                    it == Screen.Workspace || it == Screen.WorkspaceDoc
                } ?: Screen.Home)
            },
            actions = { _ ->
                BarButton(
                    WsIcons.bot,
                    nl("Chat with DigiBot", "DigiBot सँग कुरा", "DigiBot से बात करें"),
                    p.green,
                ) {
                    router.openDigiBot()
                }
            },
        )

        // onRefresh sets refreshing before the load starts, and loadDocs clears it in its finally
        // block whether the fetch succeeds or fails.
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = {
                refreshing.value = true
                loadDocs(scope, docs, err, refreshing)
            },
            modifier = Modifier.fillMaxSize(),
        ) {
            // Hands over the same state holders, so creation and delete requests from the content
            // update this screen's list, error and dialog.
            WorkspaceHomeContent(p, router, busy, scope, err, docs, confirm)
        }
    }
    // Copied into a local so the dialog's lambdas keep a non-null document even after the buttons
    // set confirm back to null.
    val toDelete = confirm.value
    if (toDelete != null) {
        // The confirm button clears confirm before calling removeDoc, so the dialog closes at once
        // while the delete runs in the background.
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            title = { Text(nl("Delete \"${toDelete.title.ifEmpty { "Untitled" }}\"?", "\"${toDelete.title.ifEmpty { "Untitled" }}\" मेटाउने?")) },
            text = { Text(nl("This can't be undone.", "यो फिर्ता गर्न सकिँदैन।", "यह वापस नहीं किया जा सकता।")) },
            confirmButton = {
                TextButton(onClick = { confirm.value = null; removeDoc(scope, docs, err, toDelete) }) { Text(nl("Delete", "मेटाउनुहोस्", "हटाएँ"), color = p.green) }
            },
            dismissButton = { TextButton(onClick = { confirm.value = null }) { Text(nl("Cancel", "रद्द", "रद्द करें")) } },
        )
    }
}

/**
 * Launched in the screen's remembered scope, so the request is cancelled when the screen leaves
 * composition. On failure, docs keeps whatever it held before, either the cached list or null, and
 * only err changes.
 */
private fun loadDocs(scope: CoroutineScope, docs: MutableState<DocList?>, err: MutableState<String?>, refreshing: MutableState<Boolean>) {
    scope.launch {
        try {
            val list = WorkspaceApi.listDocs()
            // The screen state and the cache get the same list, and err is cleared only after a
            // fetch succeeds.
            docs.value = list; WorkspaceCache.docs = list; err.value = null
        } catch (e: Exception) {
            err.value = wsErrorText(e, nl("Could not load your documents.", "कागजातहरू लोड गर्न सकिएन।"))
        } finally {
            // In finally so the pull indicator stops on success, on failure and on cancellation
            // alike.
            refreshing.value = false
        }
    }
}

/**
 * A non-null busy means a creation is already in flight, so any further taps are ignored until it
 * finishes. busy holds the template key so that only that template's card shows the spinner. err
 * is cleared before the request starts.
 */
internal fun createWorkspace(scope: CoroutineScope, busy: MutableState<String?>, err: MutableState<String?>, router: Router, t: WsTemplate) {
    if (busy.value != null) return
    busy.value = t.key; err.value = null
    scope.launch {
        try {
            // The document for the template comes from Templates.docFor and is sent to createDoc,
            // and the id returned by createDoc is used to open the new document.
            val tp = Templates.docFor(t)
            val c = WorkspaceApi.createDoc(tp)
            router.openWorkspace(c.id)
        } catch (e: Exception) {
            err.value = wsErrorText(e, nl("Could not create the document.", "कागजात बनाउन सकिएन।"))
        } finally {
            // Reset even after navigating away, so the cards become tappable again if the user
            // returns.
            busy.value = null
        }
    }
}

// Optimistic delete with rollback on failure.
private fun removeDoc(scope: CoroutineScope, docs: MutableState<DocList?>, err: MutableState<String?>, d: WsDoc) {
    // Snapshot taken before removal; it is used to roll back if the server call fails.
    val before = docs.value
    // Removes every entry with the same id; a null list stays null. With A, B and C listed,
    // deleting B shows A and C at once.
    docs.value = before?.let { it.copy(docs = it.docs.filterNot { x -> x.id == d.id }) }
    scope.launch {
        try {
            WorkspaceApi.deleteDoc(d.id)
            // The cache takes docs.value as it is when the server confirms, so any change made to
            // the list in the meantime is cached too.
            WorkspaceCache.docs = docs.value
        } catch (e: Exception) {
            // Restores the snapshot from before the removal and shows the error text.
            docs.value = before; err.value = wsErrorText(e, nl("Could not delete.", "मेटाउन सकिएन।"))
        }
    }
}

@Composable
internal fun SectionTitle(text: String) {
    val ink2 = paper().ink2
    // Padding is larger on top than on the bottom, which sets the heading apart from the content
    // above it.
    Text(text, Modifier.padding(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 8.dp), color = ink2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

// Template key → tone name.
private fun templateTone(key: String): String = when (key) {
    "expenses" -> "expense" ; "budget" -> "budget"; "tasks" -> "tasks"; "household" -> "income"; else -> "blank"
}

@Composable
internal fun TemplateCard(t: WsTemplate, creating: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The tone comes from the template key. "household", for example, maps to the "income" tone,
    // and any unknown key maps to "blank".
    val p = paper(); val tone = tone(templateTone(t.key), p)
    // The blank template is drawn on the page background with a 1dp border and an Add icon. Every
    // other template uses the surface colour with a 0.5dp border.
    val blank = t.key == "blank"; val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier
            .width(150.dp)
            .height(150.dp)
            .clip(shape)
            .background(if (blank) p.bg else p.surface)
            .border(if (blank) 1.dp else 0.5.dp, p.border, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(12.dp)
    ) {
        Box(Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(tone.soft), contentAlignment = Alignment.Center) {
            // While this template's document is being created, the icon becomes a spinner and the
            // blurb below becomes "Creating…".
            if (creating) CircularProgressIndicator(Modifier.size(18.dp), color = tone.ink, strokeWidth = 2.dp)
            else Icon(if (blank) Icons.Outlined.Add else WsIcons.forDoc(t.icon), null, Modifier.size(22.dp), tint = tone.ink)
        }
        Spacer(Modifier.height(10.dp))
        // Titles are kept to one line and blurbs to three lines, so every card fits its fixed
        // 150dp square.
        Text(nl(t.title, t.titleNe), color = p.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(2.dp))
        Text(if (creating) nl("Creating…", "बनाउँदै…") else nl(t.blurb, t.blurbNe), color = p.ink3, fontSize = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis, lineHeight = 16.sp)
    }
}

/**
 * Passing null for onDelete removes the delete button entirely; the rest of the row still opens
 * the document.
 */
@Composable
internal fun DocCard(d: WsDoc, onOpen: () -> Unit, onDelete: (() -> Unit)?) {
    val p = paper()
    Row(
        Modifier
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(p.surface)
            .border(0.5.dp, p.border, RoundedCornerShape(14.dp))
            .clickable(onClick = onOpen)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Document icons always use the "income" tone, whatever the document is.
        ToneIcon(WsIcons.forDoc(d.icon), "income", 40.dp, 20.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(d.title.ifEmpty { nl("Untitled", "शीर्षकविहीन") }, color = p.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The time text comes from relativeEdited, which formats the document's updatedMs
                // value.
                Text("${nl("Edited ", "सम्पादित ")}${relativeEdited(d.updatedMs)}", color = p.ink3, fontSize = 12.sp)
                // Owners get no badge. The role "view" shows "view only", and any other non-owner
                // role shows "can edit".
                if (d.role != "owner") {
                    Spacer(Modifier.width(6.dp))
                    Text(if (d.role == "view") nl("view only", "हेर्न मात्र") else nl("can edit", "सम्पादन गर्न सकिने"), color = p.ink2, fontSize = 10.sp,
                        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(p.surface2).padding(horizontal = 6.dp, vertical = 1.dp))
                }
            }
            // The add-on row appears only when at least one add-on is enabled. Each add-on is a
            // 22dp icon in its own tone.
            if (d.addonsEnabled.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    d.addonsEnabled.forEach { a -> ToneIcon(WsIcons.forAddon(a), toneOfAddon(a), 22.dp, 13.dp) }
                }
            }
        }
        // The content description includes the document title, so each row's delete button can be
        // told apart.
        if (onDelete != null) IconButton(onDelete) { Icon(Icons.Outlined.Delete, nl("Delete ${d.title}", "${d.title} मेटाउनुहोस्"), Modifier.size(20.dp), tint = p.ink3) }
    }
}

// Three fixed-height placeholder rows stand in for documents until the first load succeeds. If
// that load fails with no cached list, they stay, with the error text above them.
@Composable
internal fun LazyItemScope.LoadingItem(p: PaperColors) {
    // Each placeholder is 72dp tall, close to the height of a real document row, so the layout
    // shifts little when the list arrives.
    Column { repeat(3) { Box(Modifier.padding(horizontal = 16.dp, vertical = 5.dp).height(72.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(p.surface).border(0.5.dp, p.border, RoundedCornerShape(14.dp))) } }
}

// Empty state below the template strip.
@Composable
internal fun LazyItemScope.EmptyItem(p: PaperColors) {
    // The 90dp top padding places the empty message well below the template strip.
    Column(Modifier.fillMaxWidth().padding(top = 90.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Outlined.Home, null, Modifier.size(50.dp), tint = p.ink3)
        Spacer(Modifier.height(10.dp))
        Text(nl("No documents yet.", "अहिलेसम्म कागजात छैन।", "अभी कोई दस्तावेज़ नहीं।"), color = p.ink2, fontSize = 14.sp)
        Text(nl("Pick a template above to start one.", "माथिबाट एउटा टेम्प्लेट छान्नुहोस्।", "ऊपर से एक template चुनें।"), color = p.ink3, fontSize = 12.sp)
    }
}
