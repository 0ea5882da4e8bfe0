/*
 * Pushes a full-screen route for one video onto JhalakNav, chosen by the video's kind field, and
 * can be passed directly as a click handler.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import com.telriRen.gov.np.core.jhalak.JhalakApi

/** Open a posted video in the appropriate full-screen surface. */
internal class OpenVideoAction(
    private val video: JhalakApi.Video,
) : () -> Unit {
    override fun invoke() {
        // When the video is not ready, invoking does nothing.
        if (!video.isReady) return
        when (video.kind) {
            "clip" -> JhalakNav.push(JRoute.Clips(video.id, listOf(video)))
            "story" -> JhalakNav.push(
                JRoute.Stories(listOf(JhalakApi.TrayEntry(video.owner, stories = listOf(video))), 0),
            )
            else -> JhalakNav.push(JRoute.Watch(video.id))
        }
    }
}
