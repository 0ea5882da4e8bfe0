package com.telriRen.gov.np.workspace

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.components.GlobalTopBar
import com.telriRen.gov.np.ui.theme.paper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Standalone document editor screen.
 *
 * Loads the router's active workspace document and hands it to [DocEditor].
 * While the document is not available, a paper top bar is shown above either
 * a progress indicator or the load error with a Retry button.
 */
@Composable
fun DocEditorScreen(router: Router) {
    val p = paper()
    val id = router.activeWorkspaceDocId
    // Keyed on id, so switching documents drops the old doc and error and shows the spinner again.
    var doc by remember(id) { mutableStateOf<WsDoc?>(null) }
    var err by remember(id) { mutableStateOf<String?>(null) }
    var attempt by remember { mutableIntStateOf(0) }
    // Reruns when the id changes or when Retry bumps attempt. attempt is not keyed to id, so its
    // count carries over between documents; only changes in its value matter.
    LaunchedEffect(id, attempt) {
        // With no id there is nothing to fetch, and Retry only shows this same message again.
        if (id == null) { err = nl("Document not found.", "कागजात भेटिएन।"); return@LaunchedEffect }
        // Clearing the old error puts the spinner back while a retry is in flight.
        err = null
        try { doc = WorkspaceApi.getDoc(id) }
        catch (e: Exception) { err = wsErrorText(e, nl("Could not open the document.", "कागजात खोल्न सकिएन।")) }
    }
    // Local copy lets the delegated state smart-cast to non-null.
    val d = doc
    if (d == null) {
        // Back leads to the workspace list only while loading or showing an error.
        BackHandler { router.go(Screen.Workspace) }
        Column(
            Modifier.fillMaxSize().background(p.bg).statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            GlobalTopBar(
                title = nl("Workspace", "कार्यक्षेत्र", "वर्कस्पेस"),
                onBack = { router.go(Screen.Workspace) },
            )
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                val e = err
                if (e != null) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(e, color = p.ink2, fontSize = 14.sp)
                        TextButton(onClick = { attempt++ }) {
                            Text(nl("Retry", "फेरि प्रयास"), color = p.green)
                        }
                    }
                } else {
                    CircularProgressIndicator(color = p.green)
                }
            }
        }
        return
    }
    // [key] rebuilds the editor tree whenever the active document changes.
    key(d.id) {
        DocEditor(router, d)
    }
}

private val saveScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
