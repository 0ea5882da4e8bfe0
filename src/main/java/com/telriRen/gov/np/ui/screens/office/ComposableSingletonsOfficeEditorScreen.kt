/*
 * Fixed labels for the editor's retry action and its save-changes prompt, each built once as a
 * property of this object.
 */
package com.telriRen.gov.np.ui.screens.office

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Constant composable content shared by the office editor screen.
internal object ComposableSingletonsOfficeEditorScreenKt {

    val lambda_1: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }

    /**
     * Emits no UI, so it can fill a required slot while drawing nothing.
     */
    val lambda_2: @Composable () -> Unit = {
    }

    val lambda_3: @Composable RowScope.() -> Unit = {
        Text("Keep editing")
    }

    val lambda_4: @Composable () -> Unit = {
        Text("Save your changes?")
    }

    val lambda_5: @Composable RowScope.() -> Unit = {
        Text("Save back to the original file")
    }

    val lambda_6: @Composable RowScope.() -> Unit = {
        Text("Keep in DigiNepal Docs")
    }
}
