package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.telriRen.gov.np.mail.MailThread
import com.telriRen.gov.np.mail.MailRepo
import com.telriRen.gov.np.ui.components.GlobalItems
import com.telriRen.gov.np.ui.components.LocalRouter
import com.telriRen.gov.np.ui.theme.paper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/** The search screen's query row: back, the field (submit searches at once), clear, and the global items (as in [MailSearchAppBar]). */
@Composable
internal fun SearchBar(
    focusRequester: FocusRequester,
    value: String,
    onValueChange: (String) -> Unit,
    onClose: () -> Unit,
    onSearch: () -> Unit,
    placeholder: String,
) {
    val p = paper()
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f).padding(end = 4.dp).focusRequester(focusRequester),
            placeholder = { Text(placeholder) },
            trailingIcon = {
                if (value.isNotEmpty()) IconButton(onClick = { onValueChange("") }) { Icon(Icons.Filled.Close, "Clear") }
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearch() }),
            shape = MaterialTheme.shapes.extraLarge,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = p.surface2,
                unfocusedContainerColor = p.surface2,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
        )
        LocalRouter.current?.let { GlobalItems(it, p.ink, false, true) }
    }
}

/** A one-pixel rule in the border colour. */
@Composable
internal fun HairlineDivider() {
    HorizontalDivider(thickness = 1.dp, color = paper().border)
}

@Composable
internal fun LoadingBlock() {
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.TopCenter) {
        CircularProgressIndicator(color = paper().green)
    }
}

@Composable
internal fun ErrorBlock(message: String) {
    EmptyState(Icons.Filled.ErrorOutline, "Search failed", message)
}

@Composable
internal fun EmptyBlock(title: String, subtitle: String) {
    EmptyState(Icons.Filled.SearchOff, title, subtitle)
}

/** Search results as thread rows; a tap opens the thread, the flag toggles at once. */
@Composable
internal fun MailList(
    threads: List<MailThread>,
    listState: LazyListState,
    showFooterSpinner: Boolean,
    onOpen: (MailThread) -> Unit,
) {
    val scope = rememberCoroutineScope()
    LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(bottom = 32.dp)) {
        items(threads, key = { it.id }) { t ->
            ThreadRow(t, false, false, onOpen = { onOpen(t) }, onToggle = { onOpen(t) },
                onFlag = { scope.launch { toggleFlag(t); MailRepo.bumpLocal() } })
        }
        if (showFooterSpinner) item(key = "more") { LoadMoreRow(paper()) }
    }
}

/** The date chip's text: the picked range (the stored end is exclusive), one bound, or "Date". */
internal fun rangeLabel(start: Long?, end: Long?): String {
    val df = SimpleDateFormat("d MMM yyyy", Locale.getDefault())
    return when {
        start != null && end != null -> "${df.format(Date(start))} - ${df.format(Date(end - 1))}"
        start != null -> "After ${df.format(Date(start))}"
        end != null -> "Before ${df.format(Date(end))}"
        else -> "Date"
    }
}

/**
 * One search request into the caller's holders: the first page when [reset], else the next page
 * after [cursor]. No filter set clears the results and the searched flag.
 */
internal suspend fun runMailSearch(
    filters: com.telriRen.gov.np.mail.MailApi.Filters,
    results: androidx.compose.runtime.MutableState<List<MailThread>>,
    searched: androidx.compose.runtime.MutableState<Boolean>,
    cursor: androidx.compose.runtime.MutableState<String?>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    reset: Boolean = true,
) {
    if (filters.isEmpty) {
        results.value = emptyList(); searched.value = false; cursor.value = null
        return
    }
    loading.value = true
    runCatching {
        val page = com.telriRen.gov.np.mail.MailApi.search(filters, if (reset) null else cursor.value)
        results.value = if (reset) page.threads else (results.value + page.threads).distinctBy { it.id }
        cursor.value = page.nextCursor
        error.value = null
    }.onFailure { if (it is kotlinx.coroutines.CancellationException) { loading.value = false; throw it }; error.value = it.message ?: "Search failed." }
    searched.value = true
    loading.value = false
}
