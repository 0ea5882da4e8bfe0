package com.telriRen.gov.np.ui.screens

/**
 * Default `contentType` for follow-request rows: every row has none.
 */
class PeopleRequestsDefaultContentType : (Any?) -> Any? {
    /**
     * Null for every row puts all rows in one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
