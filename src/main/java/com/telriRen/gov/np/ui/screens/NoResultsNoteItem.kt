/*
 * Shows a centered no-results note quoting the search text with surrounding whitespace trimmed, so
 * " ann " appears as "ann".
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable internal fun LazyItemScope.NoResultsNoteItem(query: MutableState<String>) { CenterNote("No one found for \"${query.value.trim()}\".") }
