/*
 * Adds the notes strip, given the router, as one item in the home screen's lazy list.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.ui.notes.NotesHomeStrip

@Composable
internal fun LazyItemScope.HomeScreenNotesItem(router: Router) {
    NotesHomeStrip(router)
}
