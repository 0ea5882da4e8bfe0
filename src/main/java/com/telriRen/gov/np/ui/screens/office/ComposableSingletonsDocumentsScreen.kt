/*
 * Holds fixed Compose labels and icons as properties of one object, so each lambda is built once
 * when the object initializes and callers reuse that same instance rather than creating a new one
 * at each call. The blocks hold no state and need no call order. Most of them pair a text label
 * with an outlined icon: three pairs for new-document kinds and one for uploading.
 */
package com.telriRen.gov.np.ui.screens.office

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.material.icons.outlined.Slideshow
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Constant composable content shared by the documents screen.
internal object `ComposableSingletons$DocumentsScreenKt` {

    val lambda_1: @Composable () -> Unit = {
        Text("Office", fontWeight = FontWeight.SemiBold)
    }

    val lambda_2: @Composable () -> Unit = {
        Text("Files", fontWeight = FontWeight.SemiBold)
    }

    val lambda_3: @Composable () -> Unit = {
        Text("New", fontWeight = FontWeight.SemiBold)
    }

    /**
     * A null content description makes the icon decorative for accessibility services, so the
     * label next to it has to carry the meaning.
     */
    val lambda_4: @Composable () -> Unit = {
        Icon(Icons.Outlined.Add, null)
    }

    val lambda_5: @Composable () -> Unit = {
        Text("Document")
    }

    /**
     * Each document-kind icon gets its own tint constant (DOC_BLUE, SHEET_GREEN or SLIDE_ORANGE),
     * so the three kinds differ by color as well as by shape.
     */
    val lambda_6: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Description, contentDescription = null, tint = DOC_BLUE)
    }

    val lambda_7: @Composable () -> Unit = {
        Text("Spreadsheet")
    }

    val lambda_8: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.TableChart, contentDescription = null, tint = SHEET_GREEN)
    }

    val lambda_9: @Composable () -> Unit = {
        Text("Presentation")
    }

    val lambda_10: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Slideshow, contentDescription = null, tint = SLIDE_ORANGE)
    }

    val lambda_11: @Composable () -> Unit = {
        Text("Upload from Files")
    }

    val lambda_12: @Composable () -> Unit = {
        Icon(Icons.Outlined.FileUpload, null)
    }

    /**
     * The RowScope receiver lets this block go where row content is expected. lambda_15 shows the
     * same word with no receiver, so the two are not interchangeable.
     */
    val lambda_13: @Composable RowScope.() -> Unit = {
        Text("Rename")
    }

    val lambda_14: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val lambda_15: @Composable () -> Unit = {
        Text("Rename")
    }

    val lambda_16: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val lambda_17: @Composable () -> Unit = {
        Text("Delete document?")
    }
}
