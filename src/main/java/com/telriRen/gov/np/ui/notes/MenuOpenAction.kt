/*
 * Builds a click handler that stores note n in menuFor.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.notes.Note

internal fun menuOpenAction(n: Note, menuFor: MutableState<Note?>): () -> Unit = { menuFor.value = n }
