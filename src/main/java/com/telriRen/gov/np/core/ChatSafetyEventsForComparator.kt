/*
 * Orders system events by ts ascending, so earlier timestamps come first.
 */
package com.telriRen.gov.np.core

internal class ChatSafetyEventsForComparator : Comparator<ChatSafety.SystemEvent> {
    override fun compare(a: ChatSafety.SystemEvent, b: ChatSafety.SystemEvent): Int =
        compareValues(a.ts, b.ts)
}
