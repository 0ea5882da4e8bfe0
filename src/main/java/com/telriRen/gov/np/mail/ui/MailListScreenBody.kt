/*
 * Hosts the mail drawer and turns its callbacks into navigation: choosing a mailbox clears the
 * selection and resets the scroll position, while settings and exit navigate away.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.mail.Mailbox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MailListScreenBody(
    private val mailbox: Mailbox,
    private val selected: SnapshotStateList<String>,
    private val scope: CoroutineScope,
    private val drawer: DrawerState,
    private val listState: LazyListState,
    private val router: Router,
) {
    @Composable
    fun Content() {
        // In the settings and exit handlers the drawer close is launched but not awaited, so
        // navigation happens at once while the drawer is still closing.
        MailDrawer(
            current = mailbox,
            onSelect = { m ->
                selected.clear()
                MailNav.mailbox = m
                scope.launch {
                    // The scroll to the top runs after the close in the same coroutine, so it
                    // waits for the close to finish.
                    closeDrawer(drawer)
                    listState.scrollToItem(0)
                }
            },
            onSettings = {
                scope.launch { closeDrawer(drawer) }
                MailNav.push(MailRoute.Settings)
            },
            onExit = {
                scope.launch { closeDrawer(drawer) }
                router.go(Screen.Home)
            },
        )
    }
}
