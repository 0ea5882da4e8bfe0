/*
 * Runs a mail search screen: filter values are kept with rememberSaveable and rebuilt into a
 * MailApi.Filters object on every recomposition. An effect keyed on all filter values waits 350 ms
 * and then replaces the results with the first page. A derived flag that turns true near the end
 * of the list drives a second effect, which appends the next page using nextCursor. The threads,
 * nextCursor, searching, searchDone and errorMessage values are shared by both effects and by the
 * result area, which picks loading, error, empty or list from them. Two dialogs edit the sender
 * and the date range, which feed back into the filter effect.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.mail.MailApi
import com.telriRen.gov.np.mail.MailThread
import com.telriRen.gov.np.ui.theme.paper

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Mail search: a query field plus filter chips, with paginated results. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MailSearchScreen() {
    val colors = paper()

    // ── State ────────────────────────────────────────────────────────────
    var query by rememberSaveable { mutableStateOf("") }
    // Filter values survive configuration changes, so after recreation the filter effect starts
    // again with the restored keys and fetches the first page anew.
    var sender by rememberSaveable { mutableStateOf("") }
    var unreadOnly by rememberSaveable { mutableStateOf(false) }
    var hasAttachments by rememberSaveable { mutableStateOf(false) }
    var starredOnly by rememberSaveable { mutableStateOf(false) }
    var startDate by rememberSaveable { mutableStateOf<Long?>(null) }
    var endDate by rememberSaveable { mutableStateOf<Long?>(null) }

    // Results use plain remember and are lost on recreation; the refetch described above fills
    // them again.
    var threads by remember { mutableStateOf(emptyList<MailThread>()) }
    // A null cursor means no further page is known, and it stops the load-more effect from
    // fetching; it is also one of that effect's keys.
    var nextCursor by remember { mutableStateOf<String?>(null) }
    // `searching` covers both the first page and a "load more" fetch; `searchDone`
    // flips to true after any search attempt (success or not) so the empty/error
    // state can stop claiming to be a blank placeholder.
    var searching by remember { mutableStateOf(false) }
    var searchDone by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    var showFromDialog by remember { mutableStateOf(false) }
    var showRangeDialog by remember { mutableStateOf(false) }

    val focusRequester = remember { FocusRequester() }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Each effect calls the runSearch built in the composition where it started, so it searches
    // with the filters captured at that moment.
    val filters = MailApi.Filters(
        q = query,
        from = sender,
        unread = unreadOnly,
        hasAttachment = hasAttachments,
        flagged = starredOnly,
        afterMs = startDate,
        beforeMs = endDate,
    )

    // Auto-focus the query field.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    // With replace=true it fetches from no cursor and swaps the list. Otherwise it appends the
    // page fetched from nextCursor, deduplicated by id: existing [a, b] plus page [b, c] gives [a,
    // b, c].
    suspend fun runSearch(replace: Boolean) {
        // With every filter empty no request is made; searchDone goes back to false, so the result
        // area shows the plain list with no threads instead of "Nothing matched."
        if (filters.isEmpty) {
            threads = emptyList()
            searchDone = false
            nextCursor = null
            return
        }
        searching = true
        runCatching {
            val cursor = if (replace) null else nextCursor
            val page = MailApi.search(filters, cursor)
            threads = if (replace) page.threads else (threads + page.threads).distinctBy { it.id }
            nextCursor = page.nextCursor
            errorMessage = null
        }.onFailure {
            // runCatching also catches coroutine cancellation, so it is rethrown here to let the
            // cancel go through, and searching is cleared first so the spinner does not stay on.
            if (it is CancellationException) { searching = false; throw it }
            // Used when the exception carries no message of its own.
            errorMessage = it.message ?: "Search failed."
        }
        // Reached only when the search was not cancelled.
        searchDone = true
        searching = false
    }

    // Debounced re-search whenever any filter changes. Keyed on every filter
    // value so any change restarts this block (cancelling the pending delay).
    LaunchedEffect(query, sender, unreadOnly, hasAttachments, starredOnly, startDate, endDate) {
        // Dropping the old cursor restarts the load-more effect, which cancels a page fetch made
        // for the previous filters.
        nextCursor = null
        // Fast typing restarts this block on each key, so only the value left unchanged for 350 ms
        // reaches the server.
        delay(350)
        runSearch(replace = true)
    }

    // Pagination: true once the last visible item is within 4 of the end.
    val shouldLoadMore by remember {
        // derivedStateOf only notifies readers when the boolean flips, not on every scroll frame.
        // With 20 items and last visible index 16, 16 >= 16 gives true. With an empty list it is 0
        // >= -4, also true, so nextCursor alone gates the fetch.
        derivedStateOf {
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            lastVisible >= listState.layoutInfo.totalItemsCount - 4
        }
    }
    LaunchedEffect(shouldLoadMore, nextCursor) {
        // Each loaded page changes nextCursor and restarts this effect, so while the list end
        // stays in view it keeps loading pages one after another until the cursor is null.
        if (shouldLoadMore && nextCursor != null && !searching) runSearch(replace = false)
    }

    Scaffold(
        containerColor = colors.bg,
        topBar = {
            Column(Modifier.background(colors.surface)) {
                Spacer(Modifier.height(4.dp))
                // The keyboard search action runs a replace search at once in the screen scope,
                // without waiting for the debounce.
                SearchBar(focusRequester = focusRequester, value = query, onValueChange = { query = it }, onClose = { MailNav.pop() }, onSearch = { scope.launch { runSearch(replace = true) } }, placeholder = "Search mail…")
                HairlineDivider()
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            Column(Modifier.background(colors.surface)) {
                // Filter chip row.
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    FilterChip(selected = starredOnly, onClick = { starredOnly = !starredOnly }, label = { Text("Starred") })
                    FilterChip(selected = unreadOnly, onClick = { unreadOnly = !unreadOnly }, label = { Text("Unread") })
                    FilterChip(selected = hasAttachments, onClick = { hasAttachments = !hasAttachments }, label = { Text("Attachments") })
                    // Tapping opens the sender dialog instead of toggling; the ✕ only marks that a
                    // sender is set, and removing it goes through the dialog's Clear.
                    FilterChip(selected = sender.isNotEmpty(), onClick = { showFromDialog = true }, label = { Text(sender.ifEmpty { "From…" } + if (sender.isNotEmpty()) " ✕" else "") })
                    // Likewise opens the range dialog; the chip counts as selected when either end
                    // of the range is set.
                    FilterChip(selected = startDate != null || endDate != null, onClick = { showRangeDialog = true }, label = { Text(rangeLabel(startDate, endDate) + if (startDate != null || endDate != null) " ✕" else "", fontFamily = FontFamily.Monospace, fontSize = 11.sp) })
                }
                HairlineDivider()
            }
            // weight(1f) gives the result area all the height left below the chip row.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Branch order matters: loading and error apply only while the list is empty, so a
                // running or failed load-more keeps the threads already shown and uses the footer
                // spinner. The null check in the error branch is what lets the !! below hold.
                when {
                    searching && threads.isEmpty() -> LoadingBlock()
                    searchDone && threads.isEmpty() && errorMessage != null -> ErrorBlock(message = errorMessage!!)
                    searchDone && threads.isEmpty() -> EmptyBlock(title = "Nothing matched.", subtitle = "Try a different query or fewer filters.")
                    else -> MailList(
                        threads = threads,
                        listState = listState,
                        showFooterSpinner = searching,
                        onOpen = { MailNav.openThread(it.id) },
                    )
                }
            }
        }
    }

    // ── From dialog ─────────────────────────────────────────────────────
    if (showFromDialog) {
        // The draft starts from the current sender each time the dialog opens, and it reaches the
        // filter only on Done, so typing here does not trigger a search. Dismissing the dialog
        // keeps the old sender.
        var draft by remember { mutableStateOf(sender) }
        AlertDialog(
            onDismissRequest = { showFromDialog = false },
            confirmButton = { TextButton(onClick = { sender = draft; showFromDialog = false }) { Text("Done") } },
            dismissButton = { TextButton(onClick = { sender = ""; showFromDialog = false }) { Text("Clear") } },
            title = { Text("Filter by sender") },
            text = { OutlinedTextField(value = draft, onValueChange = { draft = it }, placeholder = { Text("From…") }, singleLine = true) },
            containerColor = colors.surface,
        )
    }

    // ── Date-range dialog ────────────────────────────────────────────────
    if (showRangeDialog) {
        // The stored end date is exclusive (one day past the picked end day).
        val dateRangePickerState = rememberDateRangePickerState(
            initialSelectedStartDateMillis = startDate,
            initialSelectedEndDateMillis = endDate?.let { it - 86_400_000L },
        )
        // The picked end day at X ms is stored as X + 86,400,000. The picker's initial end
        // subtracts the same amount, so reopening the dialog shows the day that was picked. Clear
        // sets both ends to null.
        DatePickerDialog(
            onDismissRequest = { showRangeDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    startDate = dateRangePickerState.selectedStartDateMillis
                    endDate = dateRangePickerState.selectedEndDateMillis?.plus(86_400_000L)
                    showRangeDialog = false
                }) { Text("Done") }
            },
            dismissButton = { TextButton(onClick = { startDate = null; endDate = null; showRangeDialog = false }) { Text("Clear") } },
        ) {
            androidx.compose.material3.DateRangePicker(state = dateRangePickerState, modifier = Modifier.fillMaxWidth())
        }
    }
}
