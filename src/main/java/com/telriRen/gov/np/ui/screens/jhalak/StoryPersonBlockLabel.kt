/*
 * Renders menu text reading Block followed by the tray entry user's handleText.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.jhalak.JhalakApi

@Composable
internal fun StoryPersonBlockLabel(entry: JhalakApi.TrayEntry) {
    Text("Block ${entry.user.handleText}")
}
