package com.telriRen.gov.np.workspace

/** One checklist item. */
data class CheckItem(val id: String, val text: String, val done: Boolean)
