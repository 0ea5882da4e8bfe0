/*
 * Sends a recorded voice note for the current chat by one of three paths, chosen by sendMode.
 * Blocked only closes the recorder. Secure hands the raw bytes to Nc2.sendMedia. Any other mode
 * uploads the bytes with Api.vaultUpload and then sends a JSON vault message over Realtime.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.ChatRowModel
import com.telriRen.gov.np.core.Realtime
import com.telriRen.gov.np.core.nc2app.Nc2

import java.io.File
import java.util.UUID

import org.json.JSONObject

/**
 * Returns early with the recorder still open if no chat is set, the file can't be read or the
 * upload throws; after a failed upload the file is also kept.
 */
internal suspend fun sendVoiceNote(optimisticIds: MutableSet<String>, bubbles: SnapshotStateList<UiBubble>, me: String, meta: MutableState<ChatRowModel?>, showVoiceRecorder: MutableState<Boolean>, file: File, durationMs: Int, mime: String) { val t = readMeta(meta) ?: return; val bytes = try { file.readBytes() } catch (_: Throwable) { null } ?: return; val mode = sendMode(); if (mode == SendMode.Blocked) { setShowVoiceRecorder(showVoiceRecorder, false); return }; if (mode == SendMode.Secure) { try { file.delete() } catch (_: Throwable) {}; Nc2.sendMedia(t.peerId, bytes, mime.ifBlank { "audio/mp4" }, "voice-note.m4a", durMs = durationMs.toLong()); setShowVoiceRecorder(showVoiceRecorder, false); return }; val uploaded = try { Api.vaultUpload(bytes, file.name, mime) } catch (_: Throwable) { return }
    try { file.delete() } catch (_: Throwable) {}
    val json = JSONObject().put("kind", "vault").put("attach_kind", "voice").put("file_id", uploaded.id).put("name", uploaded.name).put("mime", uploaded.mime).put("size", uploaded.size_bytes).put("duration_ms", durationMs).toString()
    // One random id is stored in optimisticIds, passed as clientId and used as the local bubble's
    // id.
    val msgId = UUID.randomUUID().toString(); optimisticIds.add(msgId)
    Realtime.send(t.peerId, json, clientId = msgId); bubbles.add(UiBubble(msgId, json, false, false, "✓ sent", from = me))
    setShowVoiceRecorder(showVoiceRecorder, false); }
