package com.telriRen.gov.np.ui.screens.jhalak

import androidx.camera.video.Recording
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** On release of a Story press, stops the recording unless one was already running when the press began. */
internal suspend fun PressGestureScope.awaitPressRelease(rec: Boolean, mode: CreateMode, recording: MutableState<Recording?>, offset: Offset) {
            // The result of tryAwaitRelease is ignored, so a cancelled press stops the recording
            // just as a release does.
            tryAwaitRelease()
            if (mode == CreateMode.Story && !rec && recording.value != null) {
                recording.value?.stop()
            }
        }
