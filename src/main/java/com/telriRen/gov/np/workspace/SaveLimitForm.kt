package com.telriRen.gov.np.workspace

import androidx.compose.runtime.MutableState

/** Passes the form's limit, flag and category to onSave; an empty category becomes null. */
internal suspend fun saveLimitForm(
    onSave: suspend (Long, Boolean, String?) -> Unit,
    lim: Long,
    onlyState: MutableState<Boolean>,
    catState: MutableState<String>,
) {
    val only = onlyState.value
    // Only the empty string becomes null; a category of spaces is passed through.
    val cat = catState.value.takeIf { it.isNotEmpty() }
    onSave(lim, only, cat)
}
