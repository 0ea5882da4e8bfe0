/*
 * Records an impression for a topic suggestion, with the id built from its slug.
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.core.RecsEvents

suspend fun TopicsToFollowImpression(
    topic: RecsApi.TopicSuggestion,
    surface: String,
) {
    RecsEvents.impression("topic:${topic.slug}", surface)
}
