/*
 * Picks and draws one step of the meeting-recorder flow from the recorder's phase and a set of
 * caller-owned state flags, then layers the speaker sheet, a minutes dialog and a discard
 * confirmation on top. All state is hoisted: the caller owns each MutableState, and this function
 * only reads it or writes it from callbacks, so each write recomposes the screen onto another
 * step. Saving and publishing run in the given coroutine scope, while a language change during
 * capture is pushed to the recorder service as an intent.
 */
package com.telriRen.gov.np.ui.notes

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.notes.NotesRepo
import com.telriRen.gov.np.notes.record.MeetingRecorderService
import com.telriRen.gov.np.notes.record.RecorderState
import com.telriRen.gov.np.ui.theme.PaperColors
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The two permission launchers are only handed on to startRecording. Phase is read-only here,
 * since RecorderState drives it.
 */
@Composable
internal fun RecorderScreenContent(
    c: PaperColors,
    phase: State<RecorderState.Phase>,
    consented: MutableState<Boolean>,
    welcoming: MutableState<Boolean>,
    leftover: MutableState<File?>,
    primary: MutableState<String>,
    expect: MutableState<Set<String>>,
    improve: MutableState<Boolean>,
    lang: String,
    saving: MutableState<Boolean>,
    savedNoteId: MutableState<String?>,
    minutesFor: MutableState<String?>,
    confirmDiscard: MutableState<Boolean>,
    notifPermission: ManagedActivityResultLauncher<String, Boolean>,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    ctx: Context,
    router: Router,
) {
    // Status and navigation bar padding keep the top bar and the steps clear of the system bars.
    Column(
        modifier = Modifier.fillMaxSize().background(c.bg)
            .statusBarsPadding().navigationBarsPadding(),
    ) {
        // Read once so the subtitle and the step choice agree within one composition. Reading it
        // also subscribes this scope to phase changes.
        val phaseNow = phase.value
        // --- Top bar: live status when recording ---
        val sub = when (phaseNow) {
            // Idle, Error and any other phase without its own subtitle fall to the privacy note in
            // the else branch.
            RecorderState.Phase.Recording -> "Recording · keeps going with the screen off"
            RecorderState.Phase.Paused -> "Paused"
            RecorderState.Phase.Done -> "Finished"
            else -> "Audio stays on this phone until you save"
        }
        // Back is delegated to back(), which receives the phase, the saved note id and the discard
        // flag to make its decision.
        PaperTopBar(c, title = "Record a meeting", subtitle = sub,
            onBack = { back(router, phase, savedNoteId, confirmDiscard) })

        // Branches are tried from top to bottom, so their order is the rule. Consent gates
        // everything while Idle, and a leftover file is offered only while Idle. Idle or Error
        // shows setup, any other phase that is not Done is live capture, and only Done reaches
        // review. For a leftover "a.jsonl", discard also deletes "a.m4a", while stash deletes the
        // file only when recover returns false.
        when {
            // --- Step 0: informed consent before recording ---
            phaseNow == RecorderState.Phase.Idle && !consented.value ->
                ConsentStep(c, onAgree = { consented.value = true })

            // Checked right after consent and before any phase test, so the welcome step shows in
            // every phase until something clears the flag.
            welcoming.value ->
                WelcomeStep(c)

            // A leftover recording from an earlier session: offer to save
            // what was captured rather than discarding it.
            phaseNow == RecorderState.Phase.Idle && leftover.value != null ->
                RecoverStep(
                    c,
                    onStash = {
                        val stranded = leftover.value!!
                        if (!RecorderState.recover(ctx, stranded)) stranded.delete()
                        leftover.value = null
                    },
                    onDiscard = {
                        val stranded = leftover.value!!
                        File(stranded.path.removeSuffix(".jsonl") + ".m4a").delete()
                        stranded.delete()
                        leftover.value = null
                    },
                )

            // --- Step 1: permissions + language, then start ---
            phaseNow == RecorderState.Phase.Idle || phaseNow == RecorderState.Phase.Error ->
                ReadyStep(
                    c, primary.value, expect.value, improve.value,
                    onPrimary = { primary.value = it },
                    onExpect = { expect.value = it },
                    onImprove = { improve.value = it },
                    onStart = { startRecording(ctx, notifPermission, micPermission, welcoming, primary, expect, lang) },
                )

            // --- Step 2: live capture ---
            phaseNow != RecorderState.Phase.Done ->
                LiveStep(c, phaseNow, primary.value) { p ->
                    primary.value = p
                    // A mid-capture language switch updates three places in order: the local state
                    // for the UI, RecorderState.primary, and the running service, through a
                    // "rec.lang" intent carrying the locale mapped from p.
                    RecorderState.primary = p
                    MeetingRecorderService.send(ctx, "rec.lang") {
                        it.putExtra("lang", RecorderState.localeFor(p))
                    }
                }

            // --- Step 3: review ---
            else ->
                ReviewStep(
                    c, saving.value, savedNoteId.value,
                    onSave = {
                        saving.value = true
                        scope.launch { saveMinutes(ctx, saving, savedNoteId, improve) }
                    },
                    onOpen = { noteId ->
                        RecorderState.reset()
                        router.notesReturn = Screen.Notes
                        router.openNote(noteId)
                    },
                    onSpeakers = { noteId ->
                        router.activeNoteId = noteId
                        SpeakerFlow.start(noteId)
                    },
                    onMinutes = { noteId -> minutesFor.value = noteId },
                    onDiscard = { confirmDiscard.value = true },
                )
        }
    }

    // Speaker assignment sheet.
    SpeakerFlowHost(c)
    // A non-null note id opens the minutes dialog for that note.
    minutesFor.value?.let { nid ->
        val note = NotesRepo.get(nid)
        // If the repo no longer has the note, the id is cleared so no dialog shows. On confirm,
        // the id is cleared before publishMinutes is launched, so the dialog closes at once.
        if (note == null) minutesFor.value = null else MinutesDialog(
            c, note.title, note.body, note.createdMs,
            onDismiss = { minutesFor.value = null },
            onMinutes = { md ->
                minutesFor.value = null
                scope.launch { publishMinutes(nid, router, md) }
            },
        )
    }

    // Discard-without-saving confirmation.
    if (confirmDiscard.value) {
        // Discard deletes the recording's files and resets the recorder before going to Notes.
        // Keep and an outside tap only close the dialog.
        AlertDialog(
            onDismissRequest = { confirmDiscard.value = false },
            confirmButton = { RecorderDiscardButton(router, confirmDiscard, c)() },
            dismissButton = {
                TextButton(onClick = { confirmDiscard.value = false }) { Text("Keep") }
            },
            title = { Text("Discard this recording?") },
            text = {
                Text(
                    "The captured audio and notes haven't been saved. " +
                        "Anything not saved will be lost.",
                )
            },
            containerColor = c.surface,
        )
    }
}
