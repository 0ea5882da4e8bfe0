/*
 * Defines the kinds of row a chat list can show, each with a key; notice and system rows prefix
 * their keys so they cannot collide with message keys.
 */
package com.telriRen.gov.np.ui.chat

import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.nc2app.Nc2Msg

sealed class ChatListItem(val key: String) {

    class DateSep(

        val label: String,

        k: String,

        ) : ChatListItem(k)

    class Msg(

        val m: ChatMsg,

        val firstInGroup: Boolean,

        val lastInGroup: Boolean,

        val showName: Boolean,

        ) : ChatListItem(m.key)

    class Notice(

        val m: Nc2Msg,

        ) : ChatListItem("notice:${m.key}")

    class System(

        val e: ChatSafety.SystemEvent,

        ) : ChatListItem("sys:${e.id}")

    /**
     * Only one typing row can exist, so its key is fixed.
     */
    object Typing : ChatListItem("typing")

}
