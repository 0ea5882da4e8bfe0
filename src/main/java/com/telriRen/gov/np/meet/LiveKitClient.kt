/*
 * Wraps one LiveKit room for a meeting and publishes everything the UI needs as a single Snapshot
 * StateFlow. connect checks the meeting key, builds a room with that key as a shared end-to-end
 * encryption key, and starts collecting room events into the snapshot. It then connects on a
 * second coroutine and disconnects with a failure if encryption did not arm. The toggle methods do
 * nothing until a room exists, and they read the next on/off value from the snapshot. leave tears
 * down the room, the event collection and the backdrop processor, then resets the snapshot to its
 * defaults.
 */
package com.telriRen.gov.np.meet

import android.content.Context

import com.telriRen.gov.np.media.backdrop.LiveKitBackdropProcessor
import com.telriRen.gov.np.media.backdrop.publishCameraWithBackdrop

import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.e2ee.BaseKeyProvider
import io.livekit.android.e2ee.E2EEOptions
import io.livekit.android.e2ee.E2EEState
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.TrackPublication

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class LiveKitClient(private val appCtx: Context) {

    enum class State { Disconnected, Connecting, Connected, Reconnecting, Failed }

    data class Snapshot(
        val state: State = State.Disconnected,
        val roomName: String = "",
        val localId: String = "",
        val participants: List<RemoteParticipant> = emptyList(),
        val micOn: Boolean = false,
        val camOn: Boolean = false,
        val screenShareOn: Boolean = false,
        val errorMessage: String? = null,
        val e2eeActive: Boolean = false,
        val decryptWarning: String? = null,
        val unencryptedIdentities: Set<String> = emptySet(),
        /** Incremented on connect, participant and camera changes so observers see a fresh snapshot. */
        val rev: Long = 0,
    )

    /**
     * limitedParallelism(1) runs the coroutines launched here one at a time, so event handling,
     * the connect sequence and leave never touch room or backdrop concurrently. SupervisorJob
     * keeps one failing child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    private var eventsJob: Job? = null
    private val _state = MutableStateFlow(Snapshot())
    val state: StateFlow<Snapshot> = _state.asStateFlow()

    /** The live [Room] for this meeting. */
    var room: Room? = null
        private set

    /**
     * Background-replacement for the outgoing camera track.
     */
    private var backdrop: LiveKitBackdropProcessor? = null
    /**
     * Created lazily on first camera publish and reused by later camera toggles; leave disposes it
     * and clears the field so the next call builds a fresh one.
     */
    private fun backdropProcessor(): LiveKitBackdropProcessor =
        backdrop ?: LiveKitBackdropProcessor(appCtx).also { backdrop = it }

    /**
     * Connect requires a valid per-meeting [e2eeKey] (see MeetingKeyStore); media is
     * end-to-end encrypted with it as a shared key. Without a valid key the join fails.
     */
    fun connect(url: String, token: String, roomName: String, withVideo: Boolean, e2eeKey: String) {
        // An invalid key stops here with Failed and a message; no room is created and any existing
        // room is left as it is.
        if (!MeetingKeyStore.isValid(e2eeKey)) {
            _state.update { it.copy(
                state = State.Failed,
                errorMessage = "Missing meeting key. Open the full invite link to join."
            ) }
            return
        }
        // The old room's disconnect runs on the scope and is not awaited, and runCatching drops
        // any error from it.
        room?.let { old -> scope.launch { runCatching { old.disconnect() } } }

        val newRoom = LiveKit.create(
            appCtx,
            RoomOptions(
                // Per-meeting shared key.
                e2eeOptions = E2EEOptions(BaseKeyProvider().apply {
                    // Shared-key mode gives every participant the same key from the invite rather
                    // than per-participant keys.
                    enableSharedKey = true
                    setSharedKey(e2eeKey)
                })
            )
        )
        room = newRoom
        _state.update { it.copy(state = State.Connecting, roomName = roomName) }

        // Cancelling the previous collector keeps events from a replaced room from overwriting the
        // new room's snapshot.
        eventsJob?.cancel()
        eventsJob = scope.launch {
            newRoom.events.events.collect { event ->
                when (event) {
                    is RoomEvent.Connected -> {
                        _state.update { it.copy(
                            state = State.Connected,
                            localId = newRoom.localParticipant.identity?.value ?: "",
                            participants = newRoom.remoteParticipants.values.toList(),
                            rev = it.rev + 1,
                        ) }
                    }
                    is RoomEvent.Disconnected -> {
                        // The identity check ignores a Disconnected event from a room that leave
                        // or a later connect has already replaced.
                        if (room === newRoom) _state.update { it.copy(state = State.Disconnected) }
                    }
                    is RoomEvent.Reconnecting -> {
                        _state.update { it.copy(state = State.Reconnecting) }
                    }
                    is RoomEvent.Reconnected -> {
                        _state.update { it.copy(state = State.Connected) }
                    }
                    // These events confirm the per-meeting key armed locally and flag any
                    // participant whose media can't be decrypted.
                    is RoomEvent.TrackE2EEStateEvent -> {
                        // Only the local participant's OK or ENCRYPTION_FAILED states change
                        // e2eeActive; remote participants only produce DECRYPTION_FAILED warnings.
                        val isLocal = event.participant == newRoom.localParticipant
                        when {
                            isLocal && event.state == E2EEState.OK -> {
                                val active = newRoom.e2eeManager?.enabled == true
                                _state.update { it.copy(e2eeActive = active) }
                            }
                            isLocal && event.state == E2EEState.ENCRYPTION_FAILED -> {
                                _state.update { it.copy(e2eeActive = false) }
                            }
                            !isLocal && event.state == E2EEState.DECRYPTION_FAILED -> {
                                // Falls back from a non-blank display name to the identity and
                                // then to a generic phrase; for example, name "" and identity "u7"
                                // give "u7".
                                val who = event.participant.name?.takeIf { it.isNotBlank() }
                                    ?: (event.participant.identity?.value ?: "a participant")
                                _state.update { it.copy(
                                    decryptWarning =
                                        "Could not decrypt media from $who. " +
                                        "They may have opened an old or incomplete invite link."
                                ) }
                            }
                            else -> Unit
                        }
                    }
                    // Refuse any unencrypted inbound track, then refresh the participant list.
                    is RoomEvent.TrackSubscribed -> {
                        // Each refused track is checked before the participant list and rev are
                        // refreshed, so observers see the refusal in the same update order.
                        refuseIfUnencrypted(event.publication, event.participant.identity?.value)
                        _state.update { it.copy(
                            participants = newRoom.remoteParticipants.values.toList(),
                            rev = it.rev + 1,
                        ) }
                    }
                    is RoomEvent.TrackPublished -> {
                        refuseIfUnencrypted(event.publication, event.participant.identity?.value)
                        _state.update { it.copy(
                            participants = newRoom.remoteParticipants.values.toList(),
                            rev = it.rev + 1,
                        ) }
                    }
                    is RoomEvent.ParticipantConnected,
                    is RoomEvent.ParticipantDisconnected,
                    is RoomEvent.TrackUnpublished,
                    is RoomEvent.TrackUnsubscribed -> {
                        _state.update { it.copy(
                            participants = newRoom.remoteParticipants.values.toList(),
                            rev = it.rev + 1,
                        ) }
                    }
                    is RoomEvent.FailedToConnect -> {
                        _state.update { it.copy(
                            state = State.Failed,
                            errorMessage = event.error.message,
                        ) }
                    }
                    else -> {}
                }
            }
        }

        // This runs alongside the event collector, so both this block and the Connected event set
        // Connected and each bumps rev.
        scope.launch {
            try {
                newRoom.connect(url, token)
                // Fail closed: if E2EE did not arm, leave immediately rather than
                // join with unencrypted media.
                if (newRoom.e2eeManager?.enabled != true) {
                    newRoom.disconnect()
                    throw IllegalStateException(
                        "End-to-end encryption could not be started on this device.")
                }
                // The microphone is enabled only after the encryption check passes, so nothing is
                // published on a room where encryption did not arm.
                newRoom.localParticipant.setMicrophoneEnabled(true)
                if (withVideo) {
                    newRoom.publishCameraWithBackdrop(backdropProcessor())
                }
                _state.update { it.copy(
                    state = State.Connected,
                    localId = newRoom.localParticipant.identity?.value ?: "",
                    micOn = true,
                    camOn = withVideo,
                    e2eeActive = newRoom.e2eeManager?.enabled == true,
                    rev = it.rev + 1,
                ) }
            } catch (e: Exception) {
                // Any exception from connect, publishing or the encryption check ends here; a null
                // message falls back to "connect failed".
                _state.update { it.copy(
                    state = State.Failed,
                    errorMessage = e.message ?: "connect failed",
                ) }
            }
        }
    }

    /** If a publication arrives unencrypted, unsubscribe from it and record
     *  the sender's identity. */
    private fun refuseIfUnencrypted(pub: TrackPublication,
                                    identity: String?) {
        // The encryption type is compared through its string form. Only remote publications can be
        // unsubscribed; a null identity is not recorded, and the set ignores repeat identities.
        if (pub.encryptionType.toString() == "NONE") {
            (pub as? RemoteTrackPublication)?.setSubscribed(false)
            if (identity != null) {
                _state.update { it.copy(
                    unencryptedIdentities = it.unencryptedIdentities + identity
                ) }
            }
        }
    }

    /**
     * Clears only the warning text; a later decryption failure sets it again.
     */
    fun dismissDecryptWarning() {
        _state.update { it.copy(decryptWarning = null) }
    }

    suspend fun toggleMic() {
        val r = room ?: return
        // The next value comes from the snapshot, not from the track; if setMicrophoneEnabled
        // throws, the snapshot is not updated.
        val next = !_state.value.micOn
        r.localParticipant.setMicrophoneEnabled(next)
        _state.update { it.copy(micOn = next) }
    }

    suspend fun toggleCamera() {
        val r = room ?: return
        val next = !_state.value.camOn
        // Turning the camera on goes through the backdrop publish path each time, while turning it
        // off only disables the camera.
        if (next) {
            // Re-publish the camera with the backdrop processor attached.
            r.publishCameraWithBackdrop(backdropProcessor())
        } else {
            r.localParticipant.setCameraEnabled(false)
        }
        // rev is bumped so observers rebuild video views after the camera publication changes.
        _state.update { it.copy(camOn = next, rev = it.rev + 1) }
    }

    /**
     * Toggle screen-share publication.
     */
    suspend fun toggleScreenShare() {
        val r = room ?: return
        // As with the microphone, the snapshot flag is flipped only after setScreenShareEnabled
        // returns without throwing.
        val next = !_state.value.screenShareOn
        r.localParticipant.setScreenShareEnabled(next)
        _state.update { it.copy(screenShareOn = next) }
    }

    fun leave() {
        // Room and job are captured before launching, so the teardown applies to the room that was
        // current when leave was called.
        val r = room
        val job = eventsJob
        scope.launch {
            try { r?.disconnect() } catch (_: Exception) {}
            job?.cancel()
            // The identity check keeps a room set by a connect that ran after leave from being
            // cleared.
            if (room === r) room = null
            backdrop?.dispose()
            backdrop = null
            // Resetting to a default Snapshot also sets rev back to 0 and clears any error,
            // warning and refused identities.
            _state.value = Snapshot()
        }
    }
}
