/*
 * Supplies three fixed composable lambdas, each the content of a button in a row (icon, 6 dp gap
 * and label, or a label alone), kept as top-level values so the dialog can reuse the same
 * instances wherever it builds its buttons.
 */
package com.telriRen.gov.np.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Button contents for the web-login approval dialog: Deny, Approve and Close.
 */
internal val lambda_1: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "Deny")
}

/**
 * The icon and the label are both tinted white, unlike the Deny content, which keeps the inherited
 * content colour.
 */
internal val lambda_2: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Filled.Check,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = Color.White
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "Approve", color = Color.White)
}

/**
 * Text only, with no icon or spacer.
 */
internal val lambda_3: @Composable RowScope.() -> Unit = {
    Text(text = "Close")
}
