package com.telriRen.gov.np.ui.screens.jhalak

import com.telriRen.gov.np.core.jhalak.JhalakApi

/** Opens the watch screen for [v]. */
internal fun tagScreenWatchClick(v: JhalakApi.Video): () -> Unit = {
    JhalakNav.push(JRoute.Watch(v.id))
}
