/*
 * Orders chat messages in ascending order of their ts value.
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.ui.chat.ChatMsg

import kotlin.comparisons.compareValues

private class ChatMsgByTimestamp : Comparator<ChatMsg> {
    override fun compare(a: ChatMsg, b: ChatMsg): Int = compareValues(a.ts, b.ts)
}
