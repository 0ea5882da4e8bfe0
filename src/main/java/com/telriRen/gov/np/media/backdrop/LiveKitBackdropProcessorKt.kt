@file:JvmName("LiveKitBackdropProcessorKt")

package com.telriRen.gov.np.media.backdrop

import io.livekit.android.room.Room
import io.livekit.android.room.participant.VideoTrackPublishOptions
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.Track

/**
 * Publishes the local camera with the backdrop processor installed at track creation. If a camera
 * publication already exists, the camera is just re-enabled.
 */
suspend fun Room.publishCameraWithBackdrop(
  processor: LiveKitBackdropProcessor,
  front: Boolean = true,
): Boolean {
  val lp = localParticipant
  // An existing camera publication is re-enabled instead of creating a second track.
  if (lp.getTrackPublication(Track.Source.CAMERA) != null) {
    return lp.setCameraEnabled(true)
  }
  val dflt = lp.videoTrackCaptureDefaults
  val opts = dflt.copy(
    position = if (front)
      CameraPosition.FRONT
    else CameraPosition.BACK,
  )
  val track = lp.createVideoTrack("camera", opts, processor)
  track.startCapture()
  val ok = lp.publishVideoTrack(
    track, VideoTrackPublishOptions(null, lp.videoTrackPublishDefaults, Track.Source.CAMERA))
  // A failed publish stops and disposes the track; cleanup errors are swallowed so false is still
  // returned.
  if (!ok) runCatching { track.stop(); track.dispose() }
  return ok
}
