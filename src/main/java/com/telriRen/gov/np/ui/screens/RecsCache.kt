package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.RecsApi

/* --- Recommendations cache -------------------------------------------------
   In-memory people and topic suggestions with the time each was stored;
   an entry counts as fresh for TTL milliseconds.                            */
object RecsCache {
    /**
     * 10 * 60 * 1000 = 600000 ms, ten minutes.
     */
    private const val TTL = 10 * 60 * 1000L
    var people:   List<RecsApi.Person>?           = null
    var peopleAt: Long                            = 0
    var topics:   List<RecsApi.TopicSuggestion>?  = null
    var topicsAt: Long                            = 0

    fun fresh(at: Long) = System.currentTimeMillis() - at < TTL
    /**
     * Clears only the lists; timestamps stay, so callers check for null too.
     */
    fun clear() { people = null; topics = null }
}
