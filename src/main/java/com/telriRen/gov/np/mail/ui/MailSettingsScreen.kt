/*
 * Renders a scrollable settings screen for the signed-in mailbox, built from sections that read
 * account data from MailRepo and preferences from MailPrefs. One LaunchedEffect loads the default
 * signature, then the vacation settings, then syncs preferences, and each section shows a progress
 * bar until its data arrives. Signature and vacation edits stay in local remembered state and are
 * written back only when a Save button launches a coroutine. Image, notification and trusted-host
 * changes go to MailPrefs at once. The date pickers and the delete dialog are drawn after the
 * Scaffold and are opened by boolean flags that the scrolling column sets.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Swipe
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.mail.ImageMode
import com.telriRen.gov.np.mail.MailApi
import com.telriRen.gov.np.mail.MailFiles
import com.telriRen.gov.np.mail.MailHtml
import com.telriRen.gov.np.mail.MailPrefs
import com.telriRen.gov.np.mail.MailRepo
import com.telriRen.gov.np.mail.MailVacation
import com.telriRen.gov.np.mail.SwipeAction
import com.telriRen.gov.np.ui.theme.paper
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Mail settings: account info, signature, vacation responder, images,
 * notifications, swipe actions and mailbox deletion.
 */
@Composable
fun MailSettingsScreen(router: Router) {
  val p = paper()
  val scope = rememberCoroutineScope()
  // Read on each recomposition and may be null, so every account field below goes through safe
  // calls and falls back to empty text or hidden rows.
  val account = MailRepo.account

  // Signature — edits the default (first marked) signature.
  var sigText by remember { mutableStateOf("") }
  // Gates the Save button, so the blank starting text can't be saved over the stored signature
  // before loading finishes.
  var sigLoaded by remember { mutableStateOf(false) }
  var sigBusy by remember { mutableStateOf(false) }

  // Vacation
  var vac by remember { mutableStateOf<MailVacation?>(null) }
  var vacBusy by remember { mutableStateOf(false) }
  // pickFrom, pickTo and showDeactivate only decide which dialog is drawn after the Scaffold.
  var pickFrom by remember { mutableStateOf(false) }
  var pickTo by remember { mutableStateOf(false) }
  var showDeactivate by remember { mutableStateOf(false) }

  // Caps the text at 4000 characters again before saving, then clears sigBusy to re-enable the
  // button once the save call returns.
  suspend fun saveSignature() {
    MailRepo.saveSignature(sigText.take(4000))
    sigBusy = false
  }

  // Keyed on Unit, so it runs once when the screen enters composition and not on later
  // recompositions; the three loads run one after another.
  LaunchedEffect(Unit) {
    try {
      val list = MailRepo.loadSignatures()
      // Prefers the signature marked defaultNew, else the first one; an empty list gives null and
      // leaves the editor blank.
      val sig = list.firstOrNull { it.defaultNew } ?: list.firstOrNull()
      // Blank plain text falls back to the HTML body converted to text, so a signature stored only
      // as HTML still shows up for editing.
      sigText = sig?.text?.let {
        if (it.isBlank()) MailHtml.htmlToText(sig.html) else it
      } ?: ""
    } catch (_: Throwable) {
      // Signature loading is best-effort; leave it blank.
    }
    // Set after the try/catch so the editor unlocks even when loading threw.
    sigLoaded = true
    // A failed fetch yields a default MailVacation, so the section leaves its loading state
    // instead of showing a progress bar forever.
    vac = try { MailApi.vacation() } catch (_: Throwable) { MailVacation() }
    MailRepo.syncPreferences()
  }

  Scaffold(
    containerColor = p.bg,
    topBar = {
      TopAppBar(
        title = { Text("Mail settings") },
        navigationIcon = {
          IconButton(onClick = { MailNav.pop() }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
          }
        },
        actions = { MailSettingsTopBarItems(p) },
        colors = mailBarColors(p),
      )
    },
  ) { pad ->
    Column(
      Modifier
        .padding(pad)
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(bottom = 48.dp),
    ) {
      // ── Account ─────────────────────────────────────────────────────────
      Section("Account")
      Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(Icons.Filled.AlternateEmail, null, tint = p.green)
        Spacer(Modifier.width(16.dp))
        Column {
          Text(account?.address.orEmpty(), color = p.ink, fontWeight = FontWeight.SemiBold)
          val used = account?.usedBytes
          val quota = account?.quotaBytes
          // quota > 0 prevents division by zero; coerceIn keeps the bar in range, so used 1.5 GB
          // of a 1 GB quota gives 1.5, clamped to a full bar of 1.0.
          if (used != null && quota != null && quota > 0) {
            Text(
              "${MailFiles.humanSize(used).ifBlank { "0 B" }} of ${MailFiles.humanSize(quota)} used",
              color = p.ink3, fontSize = 13.sp,
            )
            LinearProgressIndicator(
              progress = { (used.toFloat() / quota).coerceIn(0f, 1f) },
              modifier = Modifier.padding(top = 6.dp).width(220.dp),
              color = p.green,
              trackColor = p.surface2,
            )
          }
          // Daily send allowance, counted in recipients.
          val day = account?.sendPerDay
          // day comes from account?, so inside this branch account is known to be non-null; a
          // missing sendUsedToday is shown as 0.
          if (day != null) {
            Text(
              "Sent today: ${account.sendUsedToday ?: 0} of $day recipients",
              color = p.ink3, fontSize = 12.sp,
              modifier = Modifier.padding(top = 4.dp),
            )
          }
        }
      }

      // ── Signature ───────────────────────────────────────────────────────
      // Single-signature editor; the default signature is used for new mail.
      Section("Signature")
      // The bar sits above the field while loading; the field itself stays visible but Save is
      // disabled.
      if (!sigLoaded) {
        LinearProgressIndicator(
          Modifier.fillMaxWidth().padding(horizontal = 16.dp),
          color = p.green,
        )
      }
      // Typing or pasting past 4000 characters is cut off here, matching the cap applied on save.
      OutlinedTextField(
        sigText, { sigText = it.take(4000) },
        placeholder = { Text("Used for new mail") }, minLines = 3,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
      )
      Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), Arrangement.End) {
        TextButton(
          onClick = {
            sigBusy = true
            scope.launch { saveSignature() }
          },
          enabled = !sigBusy && sigLoaded,
        ) { Text("Save signature") }
      }

      // ── Vacation responder ──────────────────────────────────────────────
      // Mutating pattern: copy() and assign back through the delegate.
      Section("Vacation responder")
      // Copied into a local val so the delegated var can be smart-cast to non-null inside the else
      // branch.
      val v = vac
      if (v == null) {
        LinearProgressIndicator(
          Modifier.fillMaxWidth().padding(horizontal = 16.dp),
          color = p.green,
        )
      } else {
        // Every change copies v and assigns it back to vac, which recomposes the section; nothing
        // reaches the server until Save is pressed.
        SwitchRow(
          "Send automatic replies",
          "Replies once to each sender while you're away.",
          v.enabled,
        ) { vac = v.copy(enabled = it) }
        // Subject, message and dates are hidden while replies are off, but their values remain in
        // vac and are saved with it.
        if (v.enabled) {
          OutlinedTextField(
            v.subject, { vac = v.copy(subject = it.take(200)) },
            label = { Text("Subject") }, singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
          )
          OutlinedTextField(
            v.text, { vac = v.copy(text = it.take(4000)) },
            label = { Text("Message") }, minLines = 3,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
          )
          // The pattern gives a short weekday, day number, short month name and four-digit year in
          // the device locale, and the formatter is rebuilt on each recomposition.
          val df = SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault())
          Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
          ) {
            OutlinedButton({ pickFrom = true }, Modifier.weight(1f)) {
              // A null fromMs shows the open-ended placeholder instead of a date; toMs is handled
              // the same way below.
              Text(v.fromMs?.let { "From ${df.format(it)}" } ?: "From (no start)", maxLines = 1)
            }
            OutlinedButton({ pickTo = true }, Modifier.weight(1f)) {
              Text(v.toMs?.let { "To ${df.format(it)}" } ?: "To (no end)", maxLines = 1)
            }
          }
        }
        Row(
          Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 0.dp),
          horizontalArrangement = Arrangement.End,
        ) {
          // Checked only when both dates are set, and equal times are rejected too: fromMs 1000
          // with toMs 1000 fails t <= f and shows the toast instead of saving.
          TextButton(
            onClick = {
              // Catch an end date that isn't after the start date.
              val f = v.fromMs
              val t = v.toMs
              if (f != null && t != null && t <= f) {
                MailNav.toast("The end date must be after the start date.")
              } else {
                vacBusy = true
                scope.launch {
                  // Saves v, the snapshot taken at the last composition, which is what the fields
                  // showed when Save was tapped.
                  MailRepo.saveVacation(v)
                  vacBusy = false
                }
              }
            },
            enabled = !vacBusy,
          ) { Text("Save vacation responder") }
        }
      }

      // ── Images ──────────────────────────────────────────────────────────
      Section("Images")
      // Only Ask and Always are offered here, whatever other values ImageMode may have.
      for (mode in listOf(ImageMode.Ask, ImageMode.Always)) {
        // The whole row is selectable; choosing a mode updates MailPrefs and then pushes the
        // preferences.
        Row(
          Modifier
            .fillMaxWidth()
            .selectable(selected = MailPrefs.imageMode == mode, onClick = {
              MailPrefs.updateImageMode(mode)
              MailRepo.pushPreferences()
            })
            .padding(horizontal = 16.dp, vertical = 10.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // onClick is null so the row's selectable handles the tap and the radio button is only a
          // visual indicator.
          RadioButton(selected = MailPrefs.imageMode == mode, onClick = null)
          Spacer(Modifier.width(12.dp))
          Column {
            Text(mode.label, color = p.ink)
            Text(
              if (mode == ImageMode.Ask)
                "Remote images stay blocked until you tap Show images. Recommended."
              else
                "Load images in every message. Senders can tell when you open their mail.",
              color = p.ink3, fontSize = 12.sp,
            )
          }
        }
      }
      // The header and list appear only when at least one host is trusted; sorting keeps the order
      // stable across recompositions.
      if (MailPrefs.trusted.isNotEmpty()) {
        Text("Always show images from", color = p.ink3, fontSize = 12.sp,
             modifier = Modifier.padding(start = 16.dp, top = 8.dp))
        for (host in MailPrefs.trusted.sorted()) {
          Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Text(host, color = p.ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
            // The host is removed locally first, then the server call runs; any server error is
            // swallowed and the local removal stands.
            IconButton(onClick = {
              MailPrefs.untrust(host)
              // Sync the removal to the server.
              scope.launch {
                try { MailApi.allowSenderImages(host, false) } catch (_: Throwable) {}
              }
            }) { Icon(Icons.Filled.Close, "Remove $host", tint = p.ink3) }
          }
        }
      }

      // ── Notifications ───────────────────────────────────────────────────
      Section("Notifications")
      // The toggle writes to MailPrefs and then pushes the preferences, in that order, so the
      // pushed set includes the new value.
      SwitchRow(
        "Show subject in notifications",
        "Off: notifications only say who it's from.",
        MailPrefs.previews,
      ) { MailPrefs.updatePreviews(it); MailRepo.pushPreferences() }

      // ── Swipe actions ───────────────────────────────────────────────────
      Section("Swipe actions")
      // Each picker writes its chosen action straight to MailPrefs through its own setter.
      SwipePicker("Swipe right", MailPrefs.swipeStart) { MailPrefs.updateSwipeStart(it) }
      SwipePicker("Swipe left", MailPrefs.swipeEnd) { MailPrefs.updateSwipeEnd(it) }

      // ── Danger zone ─────────────────────────────────────────────────────
      Section("Danger zone")
      // Tapping only opens the confirmation dialog; nothing is deleted until the dialog's own flow
      // succeeds.
      Row(
        Modifier
          .fillMaxWidth()
          .clickable { showDeactivate = true }
          .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(Icons.Filled.DeleteForever, null, tint = p.danger)
        Spacer(Modifier.width(16.dp))
        Column {
          Text("Delete mailbox", color = p.danger, fontWeight = FontWeight.SemiBold)
          Text(
            "Permanently deletes your address and all mail.",
            color = p.ink3, fontSize = 12.sp,
          )
        }
      }
    }
  }

  // The start picker allows any time and the end picker none before now;
  // picks go through vac?.copy, so nothing changes if vac is still null.
  if (pickFrom) {
    DateTimePickerDialog(
      title = "Start",
      minMs = 0L,
      onDismiss = { pickFrom = false },
      onPick = { millis ->
        pickFrom = false
        vac = vac?.copy(fromMs = millis)
      },
    )
  }
  if (pickTo) {
    DateTimePickerDialog(
      title = "End",
      minMs = System.currentTimeMillis(),
      onDismiss = { pickTo = false },
      onPick = { millis ->
        pickTo = false
        vac = vac?.copy(toMs = millis)
      },
    )
  }
  // onDone resets mail navigation, marks the mailbox deactivated, shows a toast and routes to
  // Home, in that order, after the server delete has succeeded.
  if (showDeactivate) {
    DeactivateDialog(
      address = account?.address.orEmpty(),
      onDismiss = { showDeactivate = false },
      onDone = {
        showDeactivate = false
        // The local mailbox is gone server-side; clear it and head home.
        MailNav.reset()
        MailRepo.markDeactivated()
        MailNav.toast("Mailbox deleted")
        router.go(Screen.Home)
      },
    )
  }
}

/**
 * Typed confirmation, not just Cancel/OK — this deletes every message
 * permanently and there is no undo.
 */
@Composable
private fun DeactivateDialog(
  address: String,
  onDismiss: () -> Unit,
  onDone: () -> Unit,
) {
  // The dialog owns its typed text, busy flag and error message, and it calls onDone only after
  // MailRepo.deactivateSelf completes without throwing.
  val p = paper()
  val scope = rememberCoroutineScope()
  var typed by remember { mutableStateOf("") }
  var busy by remember { mutableStateOf(false) }
  var err by remember { mutableStateOf<String?>(null) }
  // Dismissal by tapping outside or pressing back is ignored while busy, so the dialog can't
  // vanish mid-delete.
  AlertDialog(
    onDismissRequest = { if (!busy) onDismiss() },
    icon = { Icon(Icons.Filled.Warning, null, tint = p.danger) },
    title = { Text("Delete your mailbox?") },
    text = {
      Column {
        Text(
          "All mail in $address will be deleted forever. This can't be undone. " +
            "The address stays reserved for you for 90 days.",
          color = p.ink2, fontSize = 14.sp,
        )
        Spacer(Modifier.height(12.dp))
        Text("Type your address to confirm", color = p.ink3, fontSize = 12.sp)
        OutlinedTextField(
          value = typed,
          onValueChange = { typed = it.trim() },
          placeholder = { Text(address) },
          singleLine = true,
        )
        // Holds the failure message from the last attempt; a new attempt clears it before
        // starting.
        err?.let { Text(it, color = p.danger, fontSize = 12.sp) }
      }
    },
    confirmButton = {
      Button(
        enabled = !busy && typed.equals(address, ignoreCase = true),
        // Danger-coloured button.
        colors = ButtonDefaults.buttonColors(
          containerColor = p.danger, contentColor = Color.White,
          disabledContainerColor = p.surface2, disabledContentColor = p.ink4,
        ),
        onClick = {
          busy = true; err = null
          scope.launch {
            // runCatching turns any thrown error into the failure branch, which clears busy so the
            // user can retry.
            runCatching { MailRepo.deactivateSelf() }
              .onSuccess { onDone() }
              .onFailure {
                busy = false
                err = "Couldn't delete the mailbox. Try again."
              }
          }
        },
      ) { Text(if (busy) "Deleting…" else "Delete forever") }
    },
    dismissButton = { TextButton({ onDismiss() }, enabled = !busy) { Text("Cancel") } },
    containerColor = p.surface,
  )
}

/**
 * Draws a divider followed by a green title, so every settings group starts with a visible break.
 */
@Composable
private fun Section(title: String) {
  val p = paper()
  HorizontalDivider(Modifier.padding(top = 12.dp), color = p.border)
  Text(
    title,
    color = p.green,
    fontSize = 13.sp,
    fontWeight = FontWeight.SemiBold,
    modifier = Modifier.padding(start = 16.dp, top = 14.dp, bottom = 6.dp),
  )
}

/**
 * The whole row toggles by passing !checked to onChange, and the Switch calls the same callback
 * directly, so both paths report the new value the same way.
 */
@Composable
private fun SwitchRow(
  title: String,
  subtitle: String?,
  checked: Boolean,
  onChange: (Boolean) -> Unit,
) {
  val p = paper()
  Row(
    Modifier
      .fillMaxWidth()
      .clickable { onChange(!checked) }
      .padding(horizontal = 16.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(Modifier.weight(1f)) {
      Text(title, color = p.ink)
      if (subtitle != null) Text(subtitle, color = p.ink3, fontSize = 12.sp)
    }
    Switch(checked = checked, onCheckedChange = onChange)
  }
}

/**
 * The Box anchors the dropdown to the row, and the open flag is local to each picker; every
 * SwipeAction entry is listed, and a pick closes the menu before calling onPick.
 */
@Composable
private fun SwipePicker(title: String, value: SwipeAction, onPick: (SwipeAction) -> Unit) {
  val p = paper()
  var open by remember { mutableStateOf(false) }
  Box {
    Row(
      Modifier
        .fillMaxWidth()
        .clickable { open = true }
        .padding(horizontal = 16.dp, vertical = 12.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Icon(Icons.Filled.Swipe, null, tint = p.ink2)
      Spacer(Modifier.width(16.dp))
      Text(title, color = p.ink, modifier = Modifier.weight(1f))
      Text(value.label, color = p.green)
    }
    DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
      for (action in SwipeAction.entries) {
        DropdownMenuItem(
          text = { Text(action.label) },
          onClick = { open = false; onPick(action) },
        )
      }
    }
  }
}
