package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.Api

/**
 * Maps a row index of the follow-request list to the key of the request at
 * that index.
 */
class PeopleRequestsKey(
    private val key: (Api.FollowRequest) -> Any,
    private val items: List<Api.FollowRequest>,
) : (Int) -> Any {
    /**
     * idx must lie in 0 until items.size, or the lookup throws.
     */
    override fun invoke(idx: Int): Any {
        val item = items[idx]
        return key(item)
    }
}
