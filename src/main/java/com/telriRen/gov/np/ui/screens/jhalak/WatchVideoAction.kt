/*
 * Click handler object that pushes the watch route for one video's id onto JhalakNav.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import com.telriRen.gov.np.core.jhalak.JhalakApi

private class WatchVideoAction(private val video: JhalakApi.Video) : () -> Unit {
    override operator fun invoke() = JhalakNav.push(JRoute.Watch(video.id))
}
