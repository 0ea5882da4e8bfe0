package com.telriRen.gov.np.mail

/** A swipe gesture on a message row. */
enum class SwipeAction(val label: String) {
    None("Nothing"),
    Archive("Archive"),
    Delete("Delete"),
    Snooze("Snooze"),
    /**
     * One action covers both directions, so the label names both.
     */
    ToggleRead("Mark read / unread"),
    Flag("Flag"),
}
