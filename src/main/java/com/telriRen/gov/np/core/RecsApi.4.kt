package com.telriRen.gov.np.core

import com.telriRen.gov.np.core.jhalak.JhalakApi
import kotlinx.serialization.Serializable

object RecsApi {
    @Serializable
    data class TopicRef(val slug: String, val label: String)

    /**
     * label has no default, so decoding fails when it is absent.
     */
    @Serializable
    data class AuthorControl(
        val handle: String? = null,
        val userId: String? = null,
        val label: String,
    )

    @Serializable
    data class Controls(
        val topics: List<TopicRef> = emptyList(),
        val author: AuthorControl? = null,
    )

    data class Rec(
        val why: String,
        val controls: Controls? = null,
    )

    data class ClipsPage(
        val personalized: Boolean,
        val items: List<JhalakApi.Video>,
        val recs: Map<String, Rec>,
        val nextCursor: String?,
    )

    data class FeedPost(
        val post: Api.StatusPost,
        val handle: String?,
        val rec: Rec?,
    ) {
        /**
         * The key comes only from the post id, so two FeedPost values for the same post share a
         * key even when handle or rec differ.
         */
        val key: String get() = "post:${post.id}"

        // Handle normalized to a single leading '@', or null when blank
        val handleText: String? get() = handle?.trim()?.trimStart('@')?.takeIf { it.isNotEmpty() }?.let { "@$it" }
    }

    data class FeedPage(
        val tab: String,
        val personalized: Boolean,
        val needsOnboarding: Boolean,
        val items: List<FeedPost>,
        val nextCursor: String?,
    )

}
