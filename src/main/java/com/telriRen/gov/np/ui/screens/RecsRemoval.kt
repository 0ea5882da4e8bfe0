package com.telriRen.gov.np.ui.screens

// What a recommendation removal applies to: a topic, an author, or a single item.
sealed class RecsRemoval {
    data class Topic(val slug: String)        : RecsRemoval()
    data class Author(val handle: String)     : RecsRemoval()
    /**
     * Item carries no identifier, so all Item removals compare equal.
     */
    object Item                               : RecsRemoval()
}
