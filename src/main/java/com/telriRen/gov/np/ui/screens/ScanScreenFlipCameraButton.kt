/*
 * Holds the states, scope, context and launcher for the document-mode flip camera button; each
 * composition reads the mode and page states, and a tap calls launchScanner with the captured
 * scope, context, launcher and error state.
 */
package com.telriRen.gov.np.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlipCameraAndroid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.ui.components.IconBtn
import kotlinx.coroutines.CoroutineScope

/** Document-mode flip camera button; shown once pages have been scanned, relaunches the scanner. */
internal class ScanScreenFlipCameraButton(
    private val modeState: MutableState<ScanMode>,
    private val pagesState: MutableState<List<Uri>>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val errorState: MutableState<String>,
) {
    @Composable
    fun Content() {
        val isDocument = modeState.value == ScanMode.Document
        // The button shows only in Document mode with at least one page, and reading both states
        // here makes it appear or vanish when either changes.
        if (isDocument && pagesState.value.isNotEmpty()) {
            // launchScanner sits inside the click lambda, so the scanner starts only on a tap and
            // never during composition.
            IconBtn(
                icon = Icons.Filled.FlipCameraAndroid,
                onClick = { launchScanner(scope, context, launcher, errorState) },
            )
        }
    }
}
