/*
 * Draws the mail search screen's top bar: a single-line search field in the title, a back arrow
 * that pops MailNav, and the router's global items as actions. Typing writes only to query.
 * Pressing the keyboard's Search key starts runMailSearch in the caller's scope and hands it the
 * filters and the result, searched, cursor, loading and error states. The caller creates and owns
 * all of these states, and this bar shares them with the rest of the screen.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.telriRen.gov.np.mail.MailApi
import com.telriRen.gov.np.mail.MailThread
import com.telriRen.gov.np.ui.components.GlobalItems
import com.telriRen.gov.np.ui.components.LocalRouter
import com.telriRen.gov.np.ui.theme.PaperColors

import kotlinx.coroutines.launch

@Composable
private fun MailSearchAppBar(
    p: PaperColors,
    focus: FocusRequester,
    query: androidx.compose.runtime.MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    filters: MailApi.Filters,
    results: androidx.compose.runtime.MutableState<List<MailThread>>,
    searched: androidx.compose.runtime.MutableState<Boolean>,
    cursor: androidx.compose.runtime.MutableState<String?>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
) {
    TopAppBar(
        title = {
            TextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth().padding(end = 8.dp).focusRequester(focus),
                placeholder = { Text("Search mail...") },
                trailingIcon = {
                    IconButton(onClick = { query.value = "" }) {
                        // Clearing only empties query. It starts no search, so the results already
                        // shown stay until the next Search action.
                        Icon(Icons.Filled.Close, "Clear")
                    }
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    scope.launch {
                        // The search runs in the scope passed in rather than one tied to this bar,
                        // so it is cancelled only when that scope is. Each press of Search
                        // launches a new coroutine, and these runs all write to the same shared
                        // states.
                        runMailSearch(filters, results, searched, cursor, loading, error)
                    }
                }),
                shape = MaterialTheme.shapes.extraLarge,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = p.surface2,
                    unfocusedContainerColor = p.surface2,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
            )
        },
        navigationIcon = {
            IconButton(onClick = { MailNav.pop() }) {
                // Back pops the MailNav stack directly. If no router is provided, the actions slot
                // returns early and shows nothing.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
            }
        },
        actions = {
            val router = LocalRouter.current ?: return@TopAppBar
            GlobalItems(router, p.ink, false, true)
        },
        colors = mailBarColors(p),
    )
}
