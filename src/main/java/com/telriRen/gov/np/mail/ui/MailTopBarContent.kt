/*
 * Builds the mail reader's TopAppBar with an empty title, a fixed navigation icon and colors from
 * mailBarColors. Its actions slot hands every state holder, the scope and the colors unchanged to
 * MailTopBarActions, which reads and sets them there.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.mail.Mailbox
import com.telriRen.gov.np.ui.theme.PaperColors
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun MailTopBarContent(
    colors: PaperColors,
    from: Mailbox?,
    threadId: String,
    scope: CoroutineScope,
    confirmForeverState: MutableState<Boolean>,
    menuState: MutableState<Boolean>,
    snoozeState: MutableState<Boolean>,
    flaggedState: MutableState<Boolean>,
    moveState: MutableState<Boolean>,
) {
    TopAppBar(
        title = {},
        navigationIcon = { ComposableSingletonsMailReaderScreenKt20.content() },
        actions = { MailTopBarActions(from, threadId, scope, confirmForeverState, menuState, snoozeState, flaggedState, moveState, colors) },
        colors = mailBarColors(colors),
    )
}
