package com.telriRen.gov.np.ui.screens.jhalak

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.jhalak.JhalakApi
import kotlinx.coroutines.launch

internal fun soundUploadDialogLambda5(state: MutableState<JhalakApi.SoundUploadStatus?>): JhalakApi.SoundUploadStatus? = state.value

private fun soundUploadDialogLambda8(state: MutableState<List<JhalakApi.SoundCategory>?>): List<JhalakApi.SoundCategory>? = state.value

private fun soundUploadDialogLambda11(state: MutableState<JhalakApi.SoundDraft?>): JhalakApi.SoundDraft? = state.value

internal fun soundUploadDialogLambda14(state: MutableState<String?>): String? = state.value

private fun soundUploadDialogLambda17(state: MutableState<Float?>): Float? = state.value

private fun soundUploadDialogLambda20(state: MutableState<String?>): String? = state.value

private fun soundUploadDialogLambda23(state: MutableState<JhalakApi.Sound?>): JhalakApi.Sound? = state.value

private fun soundUploadDialogLambda26(state: MutableState<Boolean>): Boolean = state.value

internal fun soundUploadDialogLambda27(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun soundUploadDialogLambda29(state: MutableLongState): Long = state.longValue

private fun soundUploadDialogLambda32(state: MutableLongState): Long = state.longValue

internal fun soundUploadDialogLambda35(state: MutableState<String>): String = state.value

private fun soundUploadDialogLambda38(state: MutableState<String>): String = state.value

private fun soundUploadDialogLambda41(state: MutableState<String?>): String? = state.value

internal fun soundUploadDialogLambda45(state: MutableState<String?>): String? = state.value

private fun soundUploadDialogLambda48(state: MutableState<Boolean>): Boolean = state.value

internal fun soundUploadDialogLambda49(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun soundUploadDialogLambda51(state: MutableState<String?>): String? = state.value

private fun soundUploadDialogLambda54(state: MutableState<Boolean>): Boolean = state.value

private fun soundUploadDialogLambda55(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun soundUploadDialogLambda57(state: MutableState<Boolean>): Boolean = state.value

private fun soundUploadDialogLambda58(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun soundUploadDialogLambda60(state: MutableState<Boolean>): Boolean = state.value

private fun soundUploadDialogLambda61(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun soundUploadDialogLambda63(
scope: kotlinx.coroutines.CoroutineScope,
errDelegate: MutableState<String?>,
duplicateDelegate: MutableState<JhalakApi.Sound?>,
progressDelegate: MutableState<Float?>,
ctx: Context,
maxBytes: Long,
fileNameDelegate: MutableState<String?>,
maxDurationMs: Long,
draftDelegate: MutableState<JhalakApi.SoundDraft?>,
trimStartDelegate: MutableLongState,
trimEndDelegate: MutableLongState,
titleDelegate: MutableState<String>,
statusDelegate: MutableState<JhalakApi.SoundUploadStatus?>,
uri: Uri?) {
    // A null uri changes no state and starts no work.
    if (uri == null) return
    // Stale errors and duplicate notices from an earlier pick are cleared before the new file is
    // processed.
    soundUploadDialogLambda21(errDelegate, null)
    soundUploadDialogLambda24(duplicateDelegate, null)
    scope.launch(block = soundUploadDialogFilePicker(progressDelegate, ctx, uri, maxBytes, fileNameDelegate, scope, maxDurationMs, draftDelegate, trimStartDelegate, trimEndDelegate, titleDelegate, statusDelegate, errDelegate))
}

private fun soundUploadDialogClose(
scope: kotlinx.coroutines.CoroutineScope,
onClose: (JhalakApi.Sound?) -> Unit,
draftState: MutableState<JhalakApi.SoundDraft?>,
publishedState: MutableState<Boolean>,
sound: JhalakApi.Sound?) {
    val draft = soundUploadDialogLambda11(draftState)
    // Closing without a result drops the unpublished draft on the server.
    if (sound == null && draft != null && !soundUploadDialogLambda60(publishedState)) {
        // The discard is fire-and-forget: any failure is swallowed, and closing never waits for
        // the server.
        scope.launch { runCatching { JhalakApi.discardSoundDraft(draft.id) } }
    }
    // onClose runs straight away, whether or not the discard has finished.
    onClose(sound)
}

private fun soundUploadDialogPublish(
scope: kotlinx.coroutines.CoroutineScope,
draftState: MutableState<JhalakApi.SoundDraft?>,
categoryState: MutableState<String?>,
errState: MutableState<String?>,
publishingState: MutableState<Boolean>,
duplicateState: MutableState<JhalakApi.Sound?>,
moods: SnapshotStateList<String>,
titleState: MutableState<String>,
titleNeState: MutableState<String>,
visibilityState: MutableState<String?>,
trimStartState: MutableLongState,
trimEndState: MutableLongState,
rightsState: MutableState<Boolean>,
onClose: (JhalakApi.Sound) -> Unit,
publishedState: MutableState<Boolean>,
statusState: MutableState<JhalakApi.SoundUploadStatus?>) {
    // With no draft there is nothing to publish, so this returns silently.
    val draft = soundUploadDialogLambda11(draftState) ?: return
    // A missing category stops publishing before any request or flag change and shows an error
    // instead.
    val cat = soundUploadDialogLambda41(categoryState) ?: run {
        soundUploadDialogLambda21(errState, "Pick a category.")
        return
    }
    // The publishing flag is set before the request starts, and both the success and failure paths
    // reset it.
    soundUploadDialogLambda58(publishingState, true)
    soundUploadDialogLambda21(errState, null)
    soundUploadDialogLambda24(duplicateState, null)
    scope.launch {
        runCatching {
            // Both titles are trimmed and capped at 80 characters. A blank second title is sent as
            // null. The moods are copied with toList, so later edits to the list do not change
            // this request.
            JhalakApi.publishSound(
                draft.id,
                JhalakApi.SoundPublish(
                    soundUploadDialogLambda35(titleState).trim().take(80),
                    soundUploadDialogLambda38(titleNeState).trim().take(80).ifBlank { null },
                    cat,
                    moods.toList(),
                    soundUploadDialogLambda51(visibilityState),
                    soundUploadDialogLambda29(trimStartState),
                    soundUploadDialogLambda32(trimEndState),
                    soundUploadDialogLambda54(rightsState),
                ),
            )
        }.onSuccess { sound ->
            soundUploadDialogLambda61(publishedState, true)
            // The published flag is set before closing so that a later close with no sound does
            // not discard the draft this sound came from.
            soundUploadDialogLambda58(publishingState, false)
            onClose(sound)
        }.onFailure { e ->
            soundUploadDialogLambda58(publishingState, false)
            // The error text is built from the current upload status.
            soundUploadDialogLambda21(errState, soundUploadError(e, soundUploadDialogLambda5(statusState)))
            // A duplicate also exposes the existing sound, so it can be shown next to the error.
            if (e is JhalakApi.JhalakError && e.code == "duplicate_sound") {
                soundUploadDialogLambda24(duplicateState, JhalakApi.duplicateExisting(e))
            }
        }
    }
}

@Composable
private fun LimitsLine(st: JhalakApi.SoundUploadStatus?) {
    // Without a status, nothing is drawn.
    st ?: return
    val text = buildString {
        append("${st.uploads_today} of ${st.daily_limit} uploads today · up to ${mb(st.max_bytes)}, ")
        append("${st.min_duration_ms / 1000} s to ${st.max_duration_ms / 60000} min")
        if (st.strikes > 0) append(" · ${st.strikes} copyright strike${if (st.strikes == 1) "" else "s"}")
    }
    Text(text, fontSize = 12.sp, color = Jx.onDark2, modifier = Modifier.padding(top = 4.dp))
    // The suspension notice is shown under the limits line, not in place of it.
    if (st.suspended) {
        Text(
            "Sound uploads are paused on your account after copyright reports.",
            fontSize = 13.sp,
            color = Color(0xFFFFB4BC),
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}
