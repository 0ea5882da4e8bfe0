/*
 * Shared Compose pieces for the Jhalak screens: plain formatting helpers turn counts, durations
 * and timestamps into short labels, which the avatar, badge and comment composables display. Most
 * composables are stateless and take a dark flag that switches colours. The report and block
 * wrappers record the outcome of the shared chat sheets and pass it on only after the sheet is
 * dismissed. CommentsSheet keeps its comment page, cursor, counter and open dialogs in remembered
 * state. It loads and mutates that state through JhalakApi and reports each counter change back
 * through onCountChange. DarkSystemBars changes system-bar icon appearance only while it is
 * composed.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.ViewGroup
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
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.NepGoApi
import com.telriRen.gov.np.core.jhalak.JhalakApi
import com.telriRen.gov.np.core.jhalak.JhalakApi.Comment
import com.telriRen.gov.np.core.jhalak.JhalakApi.Person
import com.telriRen.gov.np.core.jhalak.JhalakApi.Video
import com.telriRen.gov.np.ui.chat.BlockUserSheet
import com.telriRen.gov.np.ui.chat.ReportContentSheet
import com.telriRen.gov.np.ui.chat.ReportTarget
import com.telriRen.gov.np.ui.components.GlobalTopBar
import com.telriRen.gov.np.ui.components.LocalGlobalTopBarHidden
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch

// ── Shared UI primitives ──────────────────────────────────────────────────────

internal val VIS_LABEL = mapOf("public" to "Public", "followers" to "Followers", "connections" to "Connections")

/** Compact counter: 9,999 / 12.3K / 1.2M. */
internal fun fmtCount(n: Long?): String {
  // Null and negative input clamp to 0. Below 10,000 the exact value is printed with US grouping,
  // so 9999 becomes "9,999".
  val v = maxOf(0L, n ?: 0)
  if (v < 10_000L) return java.lang.String.format(java.util.Locale.US, "%,d", v)
  if (v < 1_000_000L) {
    // Below 100K one decimal is kept: 12,345 gives "12.3K", and 10,000 gives "10.0", which becomes
    // "10K" after the ".0" is stripped. From 100K integer division drops the fraction, so 123,456
    // gives "123K".
    val k = if (v < 100_000L) java.lang.String.format(java.util.Locale.US, "%.1f", v / 1000.0)
            else (v / 1000).toString()
    return k.removeSuffix(".0") + "K"
  }
  // From one million, one decimal with M: 1,200,000 gives "1.2M", and 2,000,000 gives "2.0", which
  // is trimmed to "2M".
  val m = java.lang.String.format(java.util.Locale.US, "%.1f", v / 1_000_000.0)
  return m.removeSuffix(".0") + "M"
}

/**
 * The number goes through fmtCount and the singular is used only for exactly 1, so plural(3,
 * "view") gives "3 views" and plural(1, "view") gives "1 view".
 */
internal fun plural(n: Long, one: String, many: String = "${one}s"): String =
  "${fmtCount(n)} ${if (n == 1L) one else many}"

/**
 * Null, zero and negative durations all read "0:00".
 */
internal fun fmtDuration(ms: Long?): String {
  if (ms == null || ms <= 0) return "0:00"
  // Adding 500 before dividing rounds to the nearest second: 1,499 ms gives 1 s and 1,500 ms gives
  // 2 s. Hours appear only when nonzero, so 3,725,000 ms gives "1:02:05" while 65,000 ms gives
  // "1:05".
  val total = (ms + 500) / 1000
  val h = total / 3600
  val m = (total % 3600) / 60
  val s = total % 60
  return if (h > 0) java.lang.String.format(java.util.Locale.US, "%d:%02d:%02d", h, m, s)
         else java.lang.String.format(java.util.Locale.US, "%d:%02d", m, s)
}

/**
 * Null or non-positive timestamps give an empty string.
 */
internal fun timeAgo(ms: Long?, now: Long = System.currentTimeMillis()): String {
  if (ms == null || ms <= 0) return ""
  // Timestamps in the future clamp to a zero difference and read "just now". The buckets are under
  // a minute, minutes, hours, then days up to seven, with "1 day" singular.
  val diff = maxOf(0L, now - ms) / 1000
  if (diff < 60) return "just now"
  if (diff < 3600) return "${diff / 60} min ago"
  if (diff < 86400) return "${diff / 3600} h ago"
  if (diff < 86400 * 7) { val d = diff / 86400; return "$d day${if (d == 1L) "" else "s"} ago" }
  // From a week on, an absolute day, short month name and four-digit year are shown in the
  // Asia/Kathmandu zone with US month names. A new formatter is built on each call.
  val f = SimpleDateFormat("d MMM yyyy", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Kathmandu") }
  return f.format(Date(ms))
}

/**
 * Takes the first letter of at most the first two whitespace-separated words, uppercased, so
 * "green valley park" gives "GV". A blank name gives "?".
 */
internal fun initialsOf(name: String): String {
  val parts = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
  return parts.joinToString("") { it.take(1).uppercase() }.ifEmpty { "?" }
}

/**
 * Avatar circle with an optional ring. Initials are drawn first and the photo is stacked over them
 * when avatarUrl returns a URL, so the initials show when there is no photo.
 */
@Composable
internal fun JAvatar(p: Person, size: Dp = 40.dp, ring: Ring = Ring.None, dark: Boolean = false) {
  val url = NepGoApi.avatarUrl(p.avatar_photo_id)
  // The ring is 3dp on avatars of 56dp or more, 2dp otherwise, and 0 without a ring.
  val ringW = when { ring == Ring.None -> 0.dp; size >= 56.dp -> 3.dp; else -> 2.dp }
  val gap = if (ring == Ring.None) 0.dp else 2.dp
  val ringMod = when (ring) {
    Ring.Unseen -> Modifier.border(ringW, Jx.storyRing, CircleShape)
    Ring.Seen -> Modifier.border(ringW, if (dark) Jx.darkLine else Jx.seen, CircleShape)
    Ring.Live -> Modifier.border(ringW, Jx.live, CircleShape)
    Ring.None -> Modifier
  }
  // The padding after the border keeps the picture inside the ring. A 40dp avatar with a ring gets
  // 2dp plus 2dp, leaving a 32dp circle, and its initials are 32 × 0.36 = 11.52sp.
  val pad = ringW + gap
  Box(modifier = Modifier.size(size).then(ringMod).padding(pad), contentAlignment = Alignment.Center) {
    Box(
      modifier = Modifier.fillMaxSize().clip(CircleShape)
        .background(if (dark) Color(0xFF2A2A2D) else Jx.greenTint),
      contentAlignment = Alignment.Center,
    ) {
      Text(initialsOf(p.displayName), color = if (dark) Jx.onDark else Jx.green,
        fontSize = ((size - pad * 2).value * 0.36f).sp, fontWeight = FontWeight.Bold, fontFamily = Jx.serif)
      if (url != null) {
        AsyncImage(model = url, contentDescription = null, contentScale = ContentScale.Crop,
          modifier = Modifier.matchParentSize().clip(CircleShape))
      }
    }
  }
}

/**
 * Jhalak top bar. Normally this is the shared [GlobalTopBar]; when
 * [LocalGlobalTopBarHidden] says the global bar is hidden, a plain back-arrow
 * bar with the title and [actions] is drawn here instead.
 */
@Composable
internal fun JTopBar(title: String, onBack: () -> Unit, dark: Boolean = false, actions: @Composable RowScope.() -> Unit = {}) {
  // This bar pads for the top and side safe-drawing insets itself. The title takes the remaining
  // width on one ellipsized line, so the actions stay at the right edge.
  if (LocalGlobalTopBarHidden.current) {
    Row(
      modifier = Modifier.fillMaxWidth()
        .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
        .padding(horizontal = 4.dp, vertical = 4.dp).height(48.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = if (dark) Jx.onDark else Jx.ink)
      }
      Text(title, color = if (dark) Jx.onDark else Jx.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
      actions()
    }
    // Returning here keeps GlobalTopBar from being drawn as well. That path does not use the dark
    // flag.
    return
  }
  GlobalTopBar(
    title = title, onBack = onBack, actions = { actions() },
  )
}

/** Right-rail action button: icon over a small label, white by default. */
@Composable
internal fun RailButton(icon: ImageVector, label: String?, tint: Color = Color.White, contentDescription: String = label ?: "", onClick: () -> Unit) {
  // The clip comes before clickable so the press ripple follows the rounded corners. Without a
  // label the content description defaults to an empty string.
  Column(
    modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(6.dp),
    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top,
  ) {
    Icon(icon, contentDescription, tint = tint, modifier = Modifier.size(30.dp))
    // The label stays white even when tint is changed.
    if (label != null) Text(label, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium)
  }
}

/**
 * Selection wins over the dark flag for background, text and border. The 999dp radius gives fully
 * rounded ends at any height.
 */
@Composable
internal fun Pill(text: String, selected: Boolean, dark: Boolean = false, onClick: () -> Unit) {
  val bg = when { selected -> Jx.green; dark -> Jx.darkCard; else -> Jx.card }
  val fg = when { selected -> Color.White; dark -> Jx.onDark; else -> Jx.ink }
  val bd = when { selected -> Jx.green; dark -> Jx.darkLine; else -> Jx.line }
  Box(
    modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(bg).border(1.dp, bd, RoundedCornerShape(999.dp))
      .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 7.dp),
  ) { Text(text, color = fg, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
}

@Composable
internal fun LiveBadge(viewers: Long?) {
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
    Box(modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(Jx.live).padding(horizontal = 6.dp, vertical = 2.dp)) {
      Text("LIVE", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp)
    }
    // The viewer chip appears whenever a count is given, so 0 still shows "0 watching". Null hides
    // it.
    if (viewers != null) {
      Box(modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(Color(0xFF000000).copy(alpha = 0.55f)).padding(horizontal = 6.dp, vertical = 2.dp)) {
        Text("${fmtCount(viewers)} watching", color = Color.White, fontSize = 11.sp)
      }
    }
  }
}

// ── ExoPlayer host ────────────────────────────────────────────────────────────

/**
 * Video surface: hosts [player] in a [PlayerView]; the view lets go of the
 * player when it is released.
 */
@Composable
internal fun PlayerSurface(player: ExoPlayer, modifier: Modifier = Modifier, useController: Boolean = false, fillResize: Boolean = false) {
  AndroidView(
    factory = { ctx -> PlayerView(ctx).apply {
      layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
      // The shutter is transparent over a black background, and the buffering spinner shows only
      // while playback is requested.
      setShutterBackgroundColor(0); setBackgroundColor(0xFF000000.toInt()); setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
      // Keeps the last frame on screen when the player is reset instead of blanking the surface.
      setKeepContentOnPlayerReset(true)
    }},
    update = { it.player = player; it.useController = useController; it.controllerShowTimeoutMs = 2500
               it.resizeMode = if (fillResize) androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                               else androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT; },
    onRelease = { it.player = null },
    modifier = modifier,
  )
}

/** True when every permission in [perms] is already granted. */
internal fun hasAll(ctx: Context, perms: List<String>) =
  perms.all { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }

/**
 * Camera plus microphone, as a list in the form hasAll and PermissionGate take.
 */
internal val CAMERA_MIC = listOf(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO)

/**
 * Runs [content] once every permission in [perms] is granted; until then it
 * explains why and asks for them, offering the app settings after a denial.
 */
@Composable
internal fun PermissionGate(
  perms: List<String>,
  title: String, body: String,
  dark: Boolean = true,
  onBack: () -> Unit,
  /** Rendered below the permission buttons. */
  extra: (@Composable () -> Unit)? = null,
  content: @Composable () -> Unit,
) {
  val ctx = LocalContext.current
  // Seeded from the real grant state at first composition, so content shows at once when
  // everything is already allowed.
  var granted by remember { mutableStateOf(hasAll(ctx, perms)) }
  var denied by remember { mutableStateOf(false) }
  // After the system prompt the grant state is rechecked rather than read from the result map. The
  // settings hint shows only when something is still missing and at least one request came back
  // refused.
  val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
    granted = hasAll(ctx, perms); denied = !granted && res.values.any { !it }
  }
  // Returning after content keeps the explanation screen from drawing below it.
  if (granted) { content(); return }
  Column(modifier = Modifier.fillMaxSize().background(if (dark) Jx.dark else Jx.paper)) {
    JTopBar("", onBack, dark)
    Column(modifier = Modifier.fillMaxSize().padding(28.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
      Text(title, color = if (dark) Jx.onDark else Jx.ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = Jx.serif)
      Spacer(Modifier.height(10.dp))
      Text(body, color = if (dark) Jx.onDark2 else Jx.ink2, fontSize = 15.sp, lineHeight = 21.sp)
      Spacer(Modifier.height(24.dp))
      Button(onClick = { launcher.launch(perms.toTypedArray()) }, colors = ButtonDefaults.buttonColors(containerColor = Jx.green)) { Text("Allow") }
      if (denied) {
        Spacer(Modifier.height(8.dp))
        // Opens this app's details page in system settings. NEW_TASK is added because ctx need not
        // be an Activity.
        TextButton(onClick = { ctx.startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }) {
          Text("Open settings", color = if (dark) Jx.onDark2 else Jx.ink, textAlign = TextAlign.Center)
        }
        Text("If you chose \"Don't ask again\", turn the permission on in Settings.", color = if (dark) Jx.onDark2 else Jx.ink3, fontSize = 13.sp)
      }
      if (extra != null) { Spacer(Modifier.height(16.dp)); extra() }
    }
  }
}

/** System share of the video's title (when set) and its share link as plain text. */
internal fun shareVideo(ctx: Context, v: Video) {
  // The title gets its own line only when it is not blank, and the link is always appended.
  val text = buildString {
    if (v.title.isNotBlank()) append(v.title).append('\n')
    append(v.shareUrl)
  }
  val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
  // The chooser also gets NEW_TASK so a non-Activity context can start it.
  ctx.startActivity(Intent.createChooser(send, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Report sheet for a video, built on the shared [ReportContentSheet]. The
 * sheet's outcome is handed to [onOutcome] only after it has been dismissed.
 */
@Composable
internal fun ReportDialog(videoId: String, onDismiss: () -> Unit, person: Person? = null, kind: String = "jhalak", onOutcome: (Boolean) -> Unit = {}) {
  // Keyed on videoId so a new video starts with no recorded outcome. The sheet's result callback
  // only stores the value; the dismiss callback reads it, calls onDismiss, then onOutcome. A blank
  // user id is sent as null.
  var outcome by remember(videoId) { mutableStateOf<Boolean?>(null) }
  ReportContentSheet(
    ReportTarget(kind, videoId, person?.user_id?.ifBlank { null }, person?.handle, person?.displayName),
    { val o = outcome; onDismiss(); if (o != null) onOutcome(o) },
    { outcome = it },
  )
}

/**
 * Whether Block on [owner] is offered: only to a signed-in viewer who is not
 * the owner, and only where [ChatSafety] allows moderating that account.
 */
internal fun canModerateOwner(signedIn: Boolean, isOwner: Boolean, owner: Person): Boolean =
  signedIn && !isOwner && ChatSafety.canModerate(owner.user_id, false, owner.handle)

/** "Block @owner" confirm sheet; [onBlocked] runs after dismissal once the block went through. */
@Composable
internal fun BlockOwnerDialog(owner: Person, onDismiss: () -> Unit, onBlocked: (String) -> Unit) {
  // Set only by the sheet's success callback. On dismissal onBlocked receives the owner's id only
  // if the flag is set.
  var done by remember(owner.user_id) { mutableStateOf(false) }
  BlockUserSheet(
    ReportTarget("user", owner.user_id, owner.user_id, owner.handle, owner.displayName),
    { onDismiss(); if (done) onBlocked(owner.user_id) },
    { done = true },
  )
}

// ── Comments sheet ────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CommentsSheet(video: Video, dark: Boolean, onDismiss: () -> Unit, onCountChange: (Long) -> Unit) {
  // Observable list, so LazyColumn recomposes on each add and remove. All of this state lives only
  // as long as the sheet is composed.
  val items = remember { mutableStateListOf<Comment>() }
  // Cursor returned by the last page; null before the first load.
  var cursor by remember { mutableStateOf<String?>(null) }
  // Becomes true when a page has no next cursor or a load fails, which hides Load more.
  var endReached by remember { mutableStateOf(false) }
  var loading by remember { mutableStateOf(false) }
  // Last load or send error, so an empty list can read as a failure.
  var err by remember { mutableStateOf<String?>(null) }
  var text by remember { mutableStateOf("") }
  var sending by remember { mutableStateOf(false) }
  // Seeded from the video's counter, then changed locally on post and delete and pushed out
  // through onCountChange. It is not re-read from the server.
  var count by remember { mutableLongStateOf(video.counts.comments) }
  var commentsDisabled by remember { mutableStateOf(!video.comments_enabled) }
  var confirmDelete by remember { mutableStateOf<Comment?>(null) }
  var reportComment by remember { mutableStateOf<Comment?>(null) }
  var blockComment by remember { mutableStateOf<Comment?>(null) }
  // Id of the comment whose menu is open.
  var menuFor by remember { mutableStateOf<String?>(null) }
  val scope = rememberCoroutineScope()
  val listState = rememberLazyListState()
  val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
  val isOwner = video.viewer.is_owner

  // Appends the next page; a failed load stops further paging.
  suspend fun loadMore() {
    // The loading flag stops the first-page load and a Load more tap from running at once, and it
    // disables the button meanwhile.
    if (loading || endReached) return
    loading = true
    runCatching { JhalakApi.comments(video.id, cursor) }
      .onSuccess { page ->
        items.addAll(page.items.filter { c -> items.none { it.id == c.id } })
        cursor = page.next_cursor; endReached = page.next_cursor == null; err = null
      }
      .onFailure { e -> if (e is kotlinx.coroutines.CancellationException) { loading = false; throw e }; err = e.message; endReached = true }
    loading = false
  }

  // The first page loads when the sheet enters composition or the video id changes.
  LaunchedEffect(video.id) { loadMore() }

  ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = Jx.paper) {
    // 70% of the height, and imePadding keeps the input row above the keyboard.
    Column(Modifier.fillMaxWidth().fillMaxHeight(0.7f).imePadding()) {
      Text(
        "${fmtCount(count)} comment${if (count == 1L) "" else "s"}",
        color = Jx.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = Jx.serif,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
      )
      LazyColumn(state = listState, modifier = Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Rows are keyed by comment id so they keep their identity when a new comment is inserted
        // at the top.
        items(items, key = { it.id }) { c ->
          Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            JAvatar(c.author, 30.dp, dark = dark)
            Column(Modifier.weight(1f)) {
              Text(c.author.handle, color = Jx.ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
              Text(c.body, color = Jx.ink, fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 3.dp))
            }
            Box {
              Text(
                "⋮", color = Jx.ink3, fontSize = 13.sp,
                modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable { menuFor = c.id }.padding(horizontal = 6.dp),
              )
              // menuFor holds a single id, so at most one row's menu is open.
              DropdownMenu(expanded = menuFor == c.id, onDismissRequest = { menuFor = null }) {
                // Delete is offered only to the video's owner; Report and Block are offered to
                // everyone.
                if (isOwner) DropdownMenuItem(text = { Text("Delete") }, onClick = { menuFor = null; confirmDelete = c })
                DropdownMenuItem(text = { Text("Report") }, onClick = { menuFor = null; reportComment = c })
                DropdownMenuItem(text = { Text("Block") }, onClick = { menuFor = null; blockComment = c })
              }
            }
          }
        }
        if (!endReached) {
          item {
            TextButton(onClick = { scope.launch { loadMore() } }, enabled = !loading) {
              Text("Load more", color = Jx.green, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
          }
        }
        // Shown only once loading is done and the list is still empty; any recorded error switches
        // the text.
        if (items.isEmpty() && !loading) {
          item {
            Text(if (err != null) "Couldn't load comments." else "Be the first to comment.", color = Jx.ink3, fontSize = 12.sp)
          }
        }
      }

      if (commentsDisabled) {
        Text("Comments are disabled", color = Jx.ink3, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(12.dp), textAlign = TextAlign.Start)
      } else {
        Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
          BasicTextField(
            value = text, onValueChange = { text = it }, modifier = Modifier.weight(1f),
            textStyle = TextStyle(color = Jx.ink, fontSize = 13.sp),
            cursorBrush = SolidColor(Jx.green),
            decorationBox = { inner ->
              Box {
                if (text.isEmpty()) Text("Write a comment…", color = Jx.ink3, fontSize = 13.sp)
                inner()
              }
            },
          )
          // Disabled while a post is in flight or the text is blank, so a double tap cannot send
          // twice. The body is trimmed before sending.
          TextButton(enabled = !sending && text.isNotBlank(), onClick = {
            val body = text.trim()
            if (body.isNotEmpty()) {
              sending = true
              scope.launch {
                try {
                  val c = JhalakApi.addComment(video.id, body)
                  // The returned comment goes to the top unless its id is already listed. The text
                  // is cleared and the counter raised only on success, so a failed post keeps the
                  // draft.
                  if (items.none { it.id == c.id }) items.add(0, c)
                  text = ""; count += 1; onCountChange(count)
                } catch (e: Throwable) { err = e.message }
                // Runs after both success and failure, re-enabling Post.
                sending = false
              }
            }
          }) { Text("Post", color = Jx.green, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
        }
      }
      // The most recent load, send or delete error, shown under the input.
      err?.let { Text(it, color = Jx.ink3, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) }
    }
  }

  // The list and counter change only after the server call succeeds, and the counter cannot drop
  // below 0. The dialog closes whether the call failed or not.
  confirmDelete?.let { target ->
    AlertDialog(
      onDismissRequest = { confirmDelete = null },
      title = { Text("Delete this comment?") },
      confirmButton = {
        TextButton(onClick = {
          scope.launch {
            try {
              JhalakApi.deleteComment(video.id, target.id)
              items.removeAll { it.id == target.id }
              count = maxOf(0L, count - 1); onCountChange(count)
            } catch (e: Throwable) { err = e.message }
            confirmDelete = null
          }
        }) { Text("Delete") }
      },
      dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("Cancel") } },
    )
  }
  reportComment?.let { target ->
    // The reported comment leaves the list; a block also drops the author's other comments.
    ReportContentSheet(
      ReportTarget("jhalak_comment", target.id, target.author.user_id, target.author.handle, target.author.displayName, video.id),
      { reportComment = null },
      { blocked -> items.removeAll { c -> c.id == target.id || blocked && c.author.user_id == target.author.user_id } },
    )
  }
  // A completed block removes every comment by that author from the local list, and dismissal
  // clears the pending target.
  blockComment?.let { target ->
    BlockUserSheet(
      ReportTarget("user", target.author.user_id, target.author.user_id, target.author.handle, target.author.displayName),
      { blockComment = null },
      { items.removeAll { c -> c.author.user_id == target.author.user_id } },
    )
  }
}

/** Light system-bar icons while this is in composition; the previous appearance is restored on dispose. */
@Composable
internal fun DarkSystemBars() {
  val view = LocalView.current
  // Keyed on the view, so a new view restores the old one's state and then applies the change
  // again.
  DisposableEffect(view) {
    // When the context is not an Activity there is no controller, and nothing is changed or
    // restored.
    val activity = view.context as? Activity
    val controller = activity?.window?.let { WindowCompat.getInsetsController(it, view) }
    // The current appearance is captured before it is overridden so onDispose can put it back;
    // both values are null without a controller.
    val (sb, nb) = controller?.let { it.isAppearanceLightStatusBars to it.isAppearanceLightNavigationBars }
      ?: (null to null)
    controller?.isAppearanceLightStatusBars = false
    controller?.isAppearanceLightNavigationBars = false
    onDispose {
      if (sb != null) controller?.isAppearanceLightStatusBars = sb
      if (nb != null) controller?.isAppearanceLightNavigationBars = nb
    }
  }
}
