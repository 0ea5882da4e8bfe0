/*
 * Wraps one inbox item's save callback as a function object that takes the kind picked in the
 * card.
 */
package com.telriRen.gov.np.smsimport

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/** Adds the item under the picked kind. */
class SuggestionPickedAction(private val item: InboxItem, private val scope: CoroutineScope, private val busy: MutableState<Boolean>, private val context: Context, private val msg: MutableState<String>) : (String) -> Unit {
    override fun invoke(k: String) {
        // Sends a one-element list that pairs this item with the picked kind.
        addSuggestions(scope, busy, context, msg, listOf(item to k))
    }
}
