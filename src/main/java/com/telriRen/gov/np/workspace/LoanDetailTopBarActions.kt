/*
 * Builds the top bar's action slot for the loan detail screen as a composable lambda. The shared
 * menu state drives an overflow button and LoanMenu: the button sets it true, dismissal sets it
 * false, and choosing an item closes the menu before passing the chosen action and the loan to the
 * action state.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
internal fun loanTopBarActions(
    loan: Loan?,
    ackMode: Boolean,
    menu: MutableState<Boolean>,
    colors: PaperColors,
    actions: LoanActionState,
): @Composable (RowScope.(Color) -> Unit) {
    // With a null loan the slot stays empty. With ackMode true, the menu is hidden only while
    // loan.needs("acknowledge") holds; with ackMode false, it shows for any loaded loan.
    return {
        // No overflow menu while the loan is still awaiting acknowledgement in ack mode.
        if (loan != null && (!ackMode || !loan.needs("acknowledge"))) {
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { menu.value = true }) {
                    Icon(
                        Icons.Outlined.MoreVert,
                        nl("More actions", "थप कार्य", "और कार्य"),
                        tint = colors.ink2,
                    )
                }
                LoanMenu(
                    loan,
                    menu.value,
                    { menu.value = false },
                ) {
                    menu.value = false
                    actions.trigger(it, loan)
                }
            }
        }
    }
}
