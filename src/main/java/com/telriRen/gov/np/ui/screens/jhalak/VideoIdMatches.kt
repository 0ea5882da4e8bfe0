/*
 * Predicate that is true when a video's id equals the stored id, used by CancelUploadAction to
 * remove videos from the list.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import com.telriRen.gov.np.core.jhalak.JhalakApi

internal class VideoIdMatches(
    private val id: String,
) : (JhalakApi.Video) -> Boolean {
    override operator fun invoke(video: JhalakApi.Video): Boolean = video.id == id
}
