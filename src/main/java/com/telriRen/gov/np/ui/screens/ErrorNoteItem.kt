/*
 * Shows the error text as a centered list note; error must be non-null.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable internal fun LazyItemScope.ErrorNoteItem(error: MutableState<String?>) { CenterNote(error.value!!) }
