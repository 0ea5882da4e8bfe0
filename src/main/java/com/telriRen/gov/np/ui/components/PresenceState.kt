/*
 * Lists the five presence states that PresenceRing maps to ring colors.
 */
package com.telriRen.gov.np.ui.components

enum class PresenceState {
    Online,
    Away,
    Offline,
    Sovereign,
    Unknown
}
