package com.telriRen.gov.np

/** The offer to take notes after a call or meeting: [kind] is "call" or "meeting". */
data class PostSessionOffer(val kind: String, val title: String, val startMs: Long, val endMs: Long)
