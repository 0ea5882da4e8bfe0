/*
 * Lists the states a KYC document can be in, each with a display label and icon, and derives
 * foreground and background colours from the state. Approved and Added share the green pair, and
 * Rejected and Expired share the red pair.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class KycState(val label: String, val icon: ImageVector) {
    Missing("Missing", NgIcons.plus),
    Pending("Uploaded — under review", NgIcons.clock),
    Approved("Approved", NgIcons.check),
    Rejected("Needs attention", NgIcons.alert),
    Expired("Expired", NgIcons.alert),
    Added("Added", NgIcons.check);

    /**
     * Both fg and bg are exhaustive when expressions, so a new state will not compile until it has
     * a branch in each.
     */
    val fg: Color get() = when (this) {
        Missing -> Ng.ink
        Pending -> Ng.amber
        Approved, Added -> Ng.green
        Rejected, Expired -> Ng.red
    }

    val bg: Color get() = when (this) {
        Missing -> Color(0xFFEFEBE3)
        Pending -> Ng.amberTint
        Approved, Added -> Ng.greenTint
        Rejected, Expired -> Ng.redTint
    }

    /**
     * True for Missing, Rejected and Expired. Pending, Approved and Added give false.
     */
    val attention: Boolean get() = this == Missing || this == Rejected || this == Expired
}
