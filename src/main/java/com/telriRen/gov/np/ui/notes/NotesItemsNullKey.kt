/*
 * Supplies a lambda that ignores its argument and always returns null.
 */
package com.telriRen.gov.np.ui.notes

internal fun NotesList_items_null_key(): (Any?) -> Nothing? = { null }
