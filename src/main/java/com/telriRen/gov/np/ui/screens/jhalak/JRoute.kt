package com.telriRen.gov.np.ui.screens.jhalak

import com.telriRen.gov.np.core.jhalak.JhalakApi

/**
 * JRoute — typed local navigation for the Jhalak surface; JhalakNav keeps a
 * back stack of these.
 */
sealed class JRoute {
    data object Home : JRoute()
    /**
     * Both fields default, so Clips() opens the feed with no chosen start clip and no preloaded
     * videos.
     */
    data class Clips(val startId: String? = null, val seed: List<JhalakApi.Video> = emptyList()) : JRoute()
    /**
     * startIndex is a position in tray; nothing here checks it is in range.
     */
    data class Stories(val tray: List<JhalakApi.TrayEntry>, val startIndex: Int) : JRoute()
    data class Live(val id: String) : JRoute()
    data object GoLive : JRoute()
    data class Create(val mode: CreateMode = CreateMode.Clip, val sound: JhalakApi.Sound? = null) : JRoute()
    data object Mine : JRoute()
    data class Watch(val id: String) : JRoute()
    data class Tag(val tag: String) : JRoute()
    data class Sound(val id: String) : JRoute()
}
