package com.telriRen.gov.np.ui.screens.jhalak

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen

/** Jhalak's root for Screen.Jhalak: shows the page for [JhalakNav.top]; back pops the local stack, then leaves Jhalak. */
@Composable
fun JhalakScreen(router: Router) {
    val back: () -> Unit = { if (!JhalakNav.pop()) router.go(Screen.Hub) }
    BackHandler(onBack = back)
    when (val r = JhalakNav.top) {
        JRoute.Home -> JhalakHome(router, back)
        is JRoute.Watch -> WatchScreen(router, r.id, back)
        JRoute.Mine -> MyUploadsScreen(router, back)
        is JRoute.Stories -> StoriesViewer(router, r.tray, r.startIndex, back)
        is JRoute.Clips -> ClipsScreen(router, r.startId, r.seed, back)
        is JRoute.Tag -> TagScreen(router, r.tag, back)
        is JRoute.Sound -> SoundScreen(router, r.id, back)
        is JRoute.Create -> CreateScreen(router, r.mode, r.sound, back)
        is JRoute.Live -> WatchLiveScreen(router, r.id, back)
        JRoute.GoLive -> GoLiveScreen(router, back)
        // A route whose page is not in this build goes back to where it was opened from.
        else -> LaunchedEffect(r) { JhalakNav.pop() }
    }
}
