/*
 * Renders the user's uploads as one scrolling list. Local jobs from JhalakUploads.jobs come first,
 * then server videos paged in through JhalakApi.mine. The items list, cursor, end and loading
 * flags form one shared paging state: loadMore appends to it, and replace updates or inserts
 * single rows. Three effects keep rows current: moving finished jobs into server rows, polling
 * unfinished rows, and realtime ready/failed events. Row actions set editing or deleting, which
 * opens EditDialog or a confirm dialog. Their results flow back through replace, items.removeAll
 * and the short-lived snack message.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.Realtime
import com.telriRen.gov.np.core.jhalak.JhalakApi
import com.telriRen.gov.np.core.jhalak.JhalakCaptions
import com.telriRen.gov.np.core.jhalak.JhalakUploads
import com.telriRen.gov.np.ui.theme.Tokens
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * In this file the limit only appears in the counter text; nothing here blocks an upload once
 * usedToday reaches it.
 */
private const val DAILY_LIMIT = 20

/**
 * My uploads: the local upload queue followed by the user's videos on the server.
 */
@Composable
fun MyUploadsScreen(router: Router, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so init runs once each time the screen enters composition, before jobs is
    // read for actions.
    LaunchedEffect(Unit) { JhalakUploads.init(ctx) }
    // collectAsState with no initial value needs a StateFlow; every emission, including byte
    // progress, recomposes the screen.
    val jobs by JhalakUploads.jobs.collectAsState()
    // Server rows, unique by id: loadMore skips ids already present and replace overwrites in
    // place, so polling and events never duplicate a row.
    val items = remember { mutableStateListOf<JhalakApi.Video>() }
    // A null cursor asks mine for the first page; end turns true once a page comes back with no
    // next_cursor.
    var cursor by remember { mutableStateOf<String?>(null) }
    var end by remember { mutableStateOf(false) }
    // Guards loadMore so the footer trigger and a retry tap can't request the same page twice at
    // once.
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf<JhalakApi.Video?>(null) }
    var deleting by remember { mutableStateOf<JhalakApi.Video?>(null) }
    val snackState = remember { mutableStateOf<String?>(null) }
    var snack by snackState
    // Bumped by the refresh button; the effect keyed on it clears the list and reloads from the
    // first page.
    var reload by remember { mutableIntStateOf(0) }

    // Fetches the page after cursor and appends only unseen ids. For example, with a and b loaded
    // and a page of b and c, only c is added. On failure the cursor and end stay as they were, so
    // the next call asks for the same page again.
    suspend fun loadMore() {
        if (loading || end) return
        loading = true
        val gen = reload
        runCatching { JhalakApi.mine(cursor) }
            .onSuccess { page ->
                if (gen != reload) return@onSuccess
                items.addAll(page.items.filter { v -> items.none { it.id == v.id } })
                cursor = page.next_cursor
                // The last page is detected only by a null next_cursor, not by an empty items
                // list.
                end = page.next_cursor == null
                error = null
            }
            .onFailure { if (gen == reload) error = it.message }
        if (gen == reload) loading = false
    }
    // Upsert by id. A known id is replaced where it sits; an unknown one, such as a job that just
    // finished, goes to the top.
    fun replace(v: JhalakApi.Video) {
        val idx = items.indexOfFirst { it.id == v.id }
        if (idx >= 0) items[idx] = v else items.add(0, v)
    }

    // Runs on first composition and after each refresh. The reset must come before loadMore, or
    // the end flag would make it return at once.
    LaunchedEffect(reload) {
        items.clear()
        cursor = null
        end = false
        loading = false
        loadMore()
    }

    // Finished jobs whose row now lives on the server get folded in (and the
    // job dropped) so it can never show twice.
    LaunchedEffect(jobs.map { it.videoId to it.state }) {
        for (j in jobs.filter { it.state == JhalakUploads.State.Processing && it.videoId != null }) {
            // If the fetch fails, the job stays and is tried again the next time the key changes.
            runCatching { JhalakApi.video(j.videoId!!) }.onSuccess {
                replace(it)
                // The job is dropped only after its server row is in items, so the upload never
                // vanishes from the list in between.
                JhalakUploads.remove(ctx, j.localId)
            }
        }
    }

    // Poll rows the server is still processing.
    val processingIds = items.filter { it.status == "processing" || it.status == "uploading" }.map { it.id }
    LaunchedEffect(processingIds) {
        // Every 4 seconds, refetches each id. When a row leaves processing, the id list shrinks
        // and the effect restarts with the rest. For example, [x, y] becomes [y] once x is ready,
        // and an empty list ends the loop.
        while (processingIds.isNotEmpty()) {
            delay(4000)
            for (id in processingIds) {
                runCatching { JhalakApi.video(id) }.onSuccess { replace(it) }
            }
        }
    }

    // Refresh a row when the realtime channel reports it ready or failed.
    DisposableEffect(Unit) {
        // onJhalak returns an unsubscribe function, kept in off and called when the screen leaves
        // composition.
        val off = Realtime.onJhalak { t, o ->
            if (t == "jhalak.ready" || t == "jhalak.failed") {
                val id = o.optString("id")
                // Uses the screen's coroutine scope, so a pending fetch is cancelled with the
                // screen; a failed fetch is ignored.
                scope.launch { runCatching { replace(JhalakApi.video(id)) } }
            }
        }
        onDispose { off() }
    }

    // Uploads started in the last 24 hours, on the server or still queued locally.
    val now = System.currentTimeMillis()
    // Counts rows created in the last 86_400_000 ms (24 hours). Jobs with a videoId are left out
    // because their server row already counts. Only pages loaded so far are counted. For example,
    // 3 recent rows plus 1 queued job with no id shows "4 of 20".
    val usedToday = items.count { now - it.created_at_ms < 86_400_000L } +
        jobs.count { it.videoId == null && now - it.createdAtMs < 86_400_000L }
    // Ids of jobs that already have a server row, used to hide that row while the job still shows
    // it.
    val serverIdsFromJobs = jobs.mapNotNull { it.videoId }.toSet()

    Column(Modifier.fillMaxSize().background(Jx.paper)) {
        JTopBar("My uploads", onBack) {
            // Changes reload, which restarts the reset-and-load effect above.
            IconButton(onClick = { reload++ }) {
                com.telriRen.gov.np.ui.components.GIcon("refresh", tint = Jx.ink2, modifier = Modifier.size(18.dp))
            }
            IconButton(onClick = {
                JhalakNav.push(JRoute.Create(CreateMode.Clip))
            }) { com.telriRen.gov.np.ui.components.GIcon("add", tint = Jx.ink2, modifier = Modifier.size(18.dp)) }
        }
        HorizontalDivider(color = Jx.line)

        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(bottom = 24.dp)
        ) {
            item {
                Text("$usedToday of $DAILY_LIMIT uploads in the last 24 hours", color = Jx.ink3, fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
            }
            // The local queue first.
            val queue = jobs.filter { it.state != JhalakUploads.State.Processing }
            if (queue.isNotEmpty()) item {
                Text("Uploading", color = Jx.ink3, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            }
            // The "job-" prefix keeps local job keys apart from the video-id keys of the server
            // rows in the same LazyColumn.
            items(queue, key = { "job-" + it.localId }) { j ->
                JobRow(j, { JhalakUploads.pause(ctx, j.localId) },
                    { JhalakUploads.resume(ctx, j.localId) },
                    { scope.launch { CancelUploadAction(ctx, j, items)() } })
            }
            item {
                Text("Uploaded", color = Jx.ink3, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            }
            // A server row still "uploading" whose id belongs to a local job is shown once, as the
            // JobRow, not twice.
            val listed = items.filter { !(it.id in serverIdsFromJobs && it.status == "uploading") }
            items(listed, key = { it.id }) { v ->
                MineRow(v, OpenVideoAction(v), { editing = v }, { deleting = v })
            }
            // The footer doubles as the paging trigger: when it enters composition it calls
            // loadMore, and the loading and end guards absorb extra calls.
            if (!end) item {
                LaunchedEffect(Unit) { loadMore() }
                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    // An error takes the spinner's place, and tapping it retries the same page.
                    if (error != null) Text(error!!, color = Jx.green, fontSize = 13.sp,
                        modifier = Modifier.clickable { scope.launch { loadMore() } })
                    else CircularProgressIndicator(color = Jx.green, modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                }
            }
            // Shown only after paging has finished with no server rows and no local jobs.
            if (end && items.isEmpty() && jobs.isEmpty()) item {
                Column(Modifier.fillMaxWidth().padding(48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    com.telriRen.gov.np.ui.components.GIcon("video", tint = Jx.ink3, modifier = Modifier.size(30.dp))
                    Spacer(Modifier.height(10.dp))
                    Text("Nothing uploaded yet", color = Jx.ink, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                    Spacer(Modifier.height(4.dp))
                    Text("Clips and videos you upload will show up here.", color = Jx.ink3, fontSize = 13.sp, textAlign = TextAlign.Center)
                }
            }
        }
    }

    // On save, the edited row replaces the old one in place and a "Saved." message is shown.
    editing?.let { v ->
        EditDialog(v, { editing = null }, { updated ->
            replace(updated); editing = null; snack = "Saved."
        })
    }
    // The confirm button closes the dialog first. The row is removed locally only after the server
    // accepts the delete; a failure goes to snack.
    deleting?.let { v ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    scope.launch { deleteUpload(v, items, snackState) }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Cancel") } },
            title = { Text("Delete this ${if (v.kind == "story") "story" else if (v.kind == "clip") "clip" else "video"}?") },
            text = { Text("This can't be undone.") }
        )
    }

    // Cleared after 2500 ms. The timer is keyed on the text, so a different message restarts it,
    // but the same text set again does not.
    snack?.let {
        LaunchedEffect(it) { delay(2500); snack = null }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            Box(
                Modifier.navigationBarsPadding().padding(24.dp).clip(RoundedCornerShape(10.dp))
                    .background(Jx.ink).padding(12.dp)
            ) {
                Text(it, color = Color.White, fontSize = 14.sp)
            }
        }
    }
}

@Composable
private fun JobRow(j: JhalakUploads.Job, onPause: () -> Unit, onResume: () -> Unit, onCancel: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(14.dp)).background(Jx.card).padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(j.label, color = Jx.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Bytes to mebibytes with one decimal, for example 5_242_880 gives "5.0 MB".
                // Locale.US keeps the decimal point a dot.
                val mb = { bytes: Long -> String.format(Locale.US, "%.1f MB", bytes / 1_048_576.0) }
                val subtitle = when (j.state) {
                    JhalakUploads.State.Queued -> "Waiting to start"
                    JhalakUploads.State.Uploading -> "Uploading · ${mb(j.received)} of ${mb(j.sizeBytes)}"
                    JhalakUploads.State.Waiting -> j.error ?: "Waiting for a connection"
                    // toInt truncates, so a fraction of 0.437 reads "43%".
                    JhalakUploads.State.Paused -> "Paused · ${(j.fraction * 100).toInt()}%"
                    JhalakUploads.State.Failed -> j.error ?: "Upload failed"
                    JhalakUploads.State.Processing -> "Processing"
                }
                Text(subtitle, color = if (j.state == JhalakUploads.State.Failed) Jx.live else Jx.ink3, fontSize = 13.sp)
            }
            // Queued and Uploading can pause; Paused, Waiting and Failed all resume through
            // onResume; Processing shows no action button.
            when (j.state) {
                JhalakUploads.State.Uploading, JhalakUploads.State.Queued ->
                    IconButton(onClick = onPause) { com.telriRen.gov.np.ui.components.GIcon("pause", tint = Jx.ink2, modifier = Modifier.size(16.dp)) }
                JhalakUploads.State.Paused, JhalakUploads.State.Waiting ->
                    IconButton(onClick = onResume) { com.telriRen.gov.np.ui.components.GIcon("plus", tint = Jx.green, modifier = Modifier.size(16.dp)) }
                JhalakUploads.State.Failed ->
                    IconButton(onClick = onResume) { com.telriRen.gov.np.ui.components.GIcon("refresh", tint = Jx.live, modifier = Modifier.size(16.dp)) }
                else -> {}
            }
            IconButton(onClick = onCancel) { com.telriRen.gov.np.ui.components.GIcon("close", tint = Jx.ink3, modifier = Modifier.size(16.dp)) }
        }
        LinearProgressIndicator(
            progress = { j.fraction },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            color = if (j.state == JhalakUploads.State.Failed) Jx.live else Jx.green,
            trackColor = Jx.greenTint
        )
    }
}

@Composable
private fun MineRow(v: JhalakApi.Video, onOpen: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable { onOpen() }.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Videos get a 112 dp wide thumbnail; other kinds get 64 dp, with the same 64 dp height.
        Box(
            Modifier.width(if (v.kind == "video") 112.dp else 64.dp).height(64.dp)
                .clip(RoundedCornerShape(10.dp)).background(Jx.darkCard),
            contentAlignment = Alignment.TopStart
        ) {
            (v.posterUrl ?: v.photoUrl)?.let { url ->
                AsyncImage(url, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // A blank title falls back to "Story" for stories and "Untitled" otherwise.
            Text(v.title.ifBlank { if (v.kind == "story") "Story" else "Untitled" }, color = Jx.ink,
                fontSize = 14.5.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                StatusChip(v.status)
                // An unknown visibility shows its raw value when VIS_LABEL has no entry for it.
                Text("${v.kind.replaceFirstChar { it.uppercase() }} · ${VIS_LABEL[v.visibility] ?: v.visibility}",
                    color = Jx.ink3, fontSize = 12.sp)
            }
            if (v.status == "failed") v.fail_reason?.let {
                Text(it, color = Jx.live, fontSize = 12.sp, maxLines = 2)
            }
            if (v.isReady) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(plural(v.counts.views, "view"), color = Jx.ink3, fontSize = 12.sp)
                EngagementCounts(v)
                if (!v.comments_enabled) Text("Comments off", color = Jx.ink3, fontSize = 11.sp)
            }
            if (v.kind == "story" && v.expires_at_ms != null) {
                // Whole hours left, rounded down. 90 minutes gives 1 ("1 h") and 30 minutes gives 0
                // ("under an hour"); a negative result hides the line.
                val hours = Math.floorDiv(v.expires_at_ms!! - System.currentTimeMillis(), 3_600_000L)
                if (hours >= 0) Text("Disappears in ${if (hours < 1) "under an hour" else "$hours h"}",
                    color = Jx.ink3, fontSize = 12.sp)
            }
        }
        // Stories and removed rows get no edit button; delete is offered for every row.
        if (v.kind != "story" && v.status != "removed")
            IconButton(onClick = onEdit) { com.telriRen.gov.np.ui.components.GIcon("edit", tint = Jx.ink2, modifier = Modifier.size(18.dp)) }
        IconButton(onClick = onDelete) { com.telriRen.gov.np.ui.components.GIcon("delete", tint = Jx.live, modifier = Modifier.size(18.dp)) }
    }
}

@Composable
private fun StatusChip(status: String) {
    val (label, bg, fg) = when (status) {
        "ready" -> Triple("Published", Jx.greenTint, Jx.green)
        "processing" -> Triple("Processing", Color(if (Tokens.isDark) 0xFF3A2E17 else 0xFFFFF3D6),
            Color(if (Tokens.isDark) 0xFFE8B45A else 0xFF8A5A00))
        "uploading" -> Triple("Uploading", Color(if (Tokens.isDark) 0xFF1B2A3D else 0xFFE6EEF8),
            Color(if (Tokens.isDark) 0xFF7FB3F0 else 0xFF1E5AA0))
        "failed" -> Triple("Failed", Color(if (Tokens.isDark) 0xFF3A1B21 else 0xFFFCE7EB), Jx.live)
        else -> Triple(status.replaceFirstChar { it.uppercase() },
            Color(if (Tokens.isDark) 0xFF2A2925 else 0xFFEDEBE6), Jx.ink2)
    }
    Box(Modifier.clip(RoundedCornerShape(6.dp)).background(bg).padding(horizontal = 6.dp, vertical = 1.dp)) {
        Text(label, color = fg, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun EditDialog(v: JhalakApi.Video, onDismiss: () -> Unit, onSaved: (JhalakApi.Video) -> Unit) {
    var title by remember { mutableStateOf(v.title) }
    var desc by remember { mutableStateOf(v.description) }
    var tags by remember { mutableStateOf(v.tags.joinToString(" ")) }
    var visibility by remember { mutableStateOf(v.visibility) }
    var comments by remember { mutableStateOf(v.comments_enabled) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(enabled = !busy && title.isNotBlank(), onClick = {
                busy = true
                scope.launch {
                    err = null
                    runCatching {
                        // Only ready uploads go through JhalakCaptions.analyze, and only they send
                        // the analysis. Others build a plain Analysis and pass null with a false
                        // flag. Tags are split on single spaces, so an empty field yields one
                        // empty string.
                        val analysis = if (v.status == "ready")
                            JhalakCaptions.analyze(title, desc, tags.split(" "), v.kind)
                        else JhalakCaptions.Analysis(title, desc, tags.split(" "), emptyList())
                        val updated = JhalakApi.editUpload(v.id,
                            JhalakApi.UploadEdit(title, desc, tags.split(" "), visibility, comments, v.audience_association_ids),
                            v.status == "ready", if (v.status == "ready") analysis else null)
                        // Called inside runCatching, so an exception thrown by onSaved also ends
                        // up in err.
                        onSaved(updated)
                    }.onFailure { err = it.message }
                    // Reset after success or failure, which enables Save again.
                    busy = false
                }
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Edit details") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Limits of 120, 2000 and 300 characters are applied on every change, so pasted
                // text is cut to fit.
                OutlinedTextField(title, { title = it.take(120) }, modifier = Modifier.fillMaxWidth(),
                    label = { Text("Title") }, singleLine = true)
                OutlinedTextField(desc, { desc = it.take(2000) }, modifier = Modifier.fillMaxWidth(),
                    label = { Text("Description") }, maxLines = 5)
                OutlinedTextField(tags, { tags = it.take(300) }, modifier = Modifier.fillMaxWidth(),
                    label = { Text("Tags") }, singleLine = true)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // The selected pill is the one whose string equals visibility; a value outside
                    // these three leaves none selected.
                    listOf("public", "followers", "connections").forEach { vis ->
                        Pill(VIS_LABEL[vis] ?: vis, visibility == vis) { visibility = vis }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 6.dp)) {
                    Text("Allow comments", modifier = Modifier.weight(1f))
                    Switch(comments, { comments = it }, colors = SwitchDefaults.colors(checkedTrackColor = Jx.green))
                }
                err?.let { Text(it, color = Jx.live, fontSize = 13.sp) }
            }
        }
    )
}
