package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Outbox
import androidx.compose.material.icons.filled.Report
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Snooze
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.mail.MailRepo
import com.telriRen.gov.np.mail.Mailbox

/** The list screen's fixed labels and icons, one `lambda-N` each. */
internal object ComposableSingletonsMailListScreenKt

/**
 * Passing null as the content description leaves this icon unannounced by screen readers.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-2`() {
    Icon(Icons.Filled.SelectAll, null)
}

/**
 * "Mailboxes" is the spoken description, since the icon itself shows no text.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-3`() {
    Icon(Icons.Filled.Menu, "Mailboxes")
}

/**
 * Accessibility services read "Search mail" aloud, because the icon alone has no label.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-4`() {
    Icon(Icons.Filled.Search, "Search mail")
}

/**
 * Screen readers announce this as "More", but only the icon is drawn.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-5`() {
    Icon(Icons.Filled.MoreVert, "More")
}

/**
 * Clicking only reassigns MailNav.mailbox. The first mailbox whose role is exactly "outbox" wins,
 * and later matches are ignored.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-13`(it: RowScope) {
    TextButton(onClick = {
        // Fall back to a placeholder outbox when the repository has none
        MailNav.mailbox =
            MailRepo.mailboxes.firstOrNull { m -> m.role == "outbox" }
                ?: Mailbox("outbox", "Outbox", "outbox", 0, 0, null)
    }) {
        Text("Open Outbox")
    }
}

/**
 * Fills a single lazy-list item. The icon, title and hint text are all fixed.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-14`(it: LazyItemScope) {
    EmptyState(Icons.Filled.Outbox, "Outbox is empty",
        "Messages waiting to be sent show up here.")
}

/**
 * The RowScope parameter is unused, so no row weight or alignment applies.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-15`(it: RowScope) {
    Text("Cancel")
}

/**
 * Takes no arguments, so this question text is the same on every call.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-16`() {
    Text("Delete forever?")
}

/**
 * Takes no parameters, so the label renders identically wherever this is placed.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-17`() {
    Text("Settings")
}

/**
 * A null content description marks this icon decorative, so accessibility services skip it.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-18`() {
    Icon(Icons.Filled.Settings, null)
}

/**
 * Takes no inputs, so this label text is fixed for every caller.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-19`() {
    Text("Back to DigiNepal")
}

/**
 * The AutoMirrored icon flips in right-to-left layouts, and the null description keeps it silent.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-20`() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
}

/**
 * Ignores its RowScope argument, so no row-specific modifiers are applied to the label.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-21`(it: RowScope) {
    Text("Edit")
}

/**
 * Unlike the decorative icons, this one is announced as "More" because it has no visible text.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-22`() {
    Icon(Icons.Filled.MoreVert, "More")
}

/**
 * A fixed label with no parameters, so it is identical on every composition.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-23`() {
    Text("Snooze")
}

/**
 * With a null content description, screen readers skip this icon rather than announcing it.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-24`() {
    Icon(Icons.Filled.Snooze, null)
}

/**
 * Takes no parameters, so this label never changes between call sites.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-25`() {
    Text("Move to")
}

/**
 * Decorative only: the null content description keeps accessibility services from announcing this
 * icon.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-26`() {
    Icon(Icons.Filled.DriveFileMove, null)
}

/**
 * With a null content description, this icon conveys nothing to screen readers.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-27`() {
    Icon(Icons.Filled.Report, null)
}

/**
 * Static text that takes no inputs, so every caller shows the same label.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-28`() {
    Text("Select all")
}
