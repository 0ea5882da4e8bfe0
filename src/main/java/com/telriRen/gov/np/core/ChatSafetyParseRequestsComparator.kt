/*
 * Orders request rows by lastTs descending, so the most recent row comes first.
 */
package com.telriRen.gov.np.core

private class ChatSafetyParseRequestsComparator : Comparator<ChatSafety.RequestRow> {
    override fun compare(a: ChatSafety.RequestRow, b: ChatSafety.RequestRow): Int =
        compareValues(b.lastTs, a.lastTs) // newest first
}
