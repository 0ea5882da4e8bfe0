/*
 * Overlays a 48 dp preview button on a sound cover. It shows as playing only while the preview's
 * playingId equals this sound's id. A tap toggles this sound.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.telriRen.gov.np.core.jhalak.JhalakApi

/** Preview play button drawn over a sound's cover. */
@Composable
internal fun BoxScope.SoundPageSoundCoverPreview(
    preview: SoundPreview,
    sound: JhalakApi.Sound,
) {
    PreviewButton(preview.playingId == sound.id, preview.progress, 48.dp) {
        preview.toggle(sound, true)
    }
}
