/*
 * Fills a dropdown with three entries, each of which creates a blank document of one format. A
 * divider follows, then an entry that opens the file picker to import a file. Every click first
 * closes the menu by clearing newMenu, then starts its action.
 */
package com.telriRen.gov.np.ui.screens.office

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.OfficeFormats
import kotlinx.coroutines.CoroutineScope

/**
 * The New menu items: a blank document of each type, then importing a file through the picker.
 */
@Composable
internal fun ColumnScope.DocumentsNewMenuItems(
    newMenu: MutableState<Boolean>,
    scope: CoroutineScope,
    busy: MutableState<String?>,
    router: Router,
    tab: MutableIntState,
    ctx: Context,
    picker: ManagedActivityResultLauncher<Array<String>, Uri>,
) {
    // The create entries differ only in the format string passed to createDocument and in their
    // text and icon values.
    DropdownMenuItem(
        text = docxText,
        onClick = { newMenu.value = false; createDocument(scope, busy, router, tab, ctx, "docx") },
        leadingIcon = docxIcon,
    )
    DropdownMenuItem(
        text = xlsxText,
        onClick = { newMenu.value = false; createDocument(scope, busy, router, tab, ctx, "xlsx") },
        leadingIcon = xlsxIcon,
    )
    DropdownMenuItem(
        text = pptxText,
        onClick = { newMenu.value = false; createDocument(scope, busy, router, tab, ctx, "pptx") },
        leadingIcon = pptxIcon,
    )
    HorizontalDivider()
    // The picker is limited to the MIME types in OfficeFormats.PICKER_MIMES. The chosen Uri goes
    // to the callback the launcher was registered with, not to this function.
    DropdownMenuItem(
        text = pickerText,
        onClick = { newMenu.value = false; picker.launch(OfficeFormats.PICKER_MIMES) },
        leadingIcon = pickerIcon,
    )
}
