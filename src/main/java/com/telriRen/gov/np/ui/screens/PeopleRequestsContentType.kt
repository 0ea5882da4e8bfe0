package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.Api

/**
 * Maps a row index of the follow-request list to the content type of the
 * request at that index.
 */
class PeopleRequestsContentType(
    private val contentType: (Api.FollowRequest) -> Any?,
    private val items: List<Api.FollowRequest>,
) : (Int) -> Any? {
    /**
     * Same index rule as the key mapping: an out-of-range idx throws.
     */
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
