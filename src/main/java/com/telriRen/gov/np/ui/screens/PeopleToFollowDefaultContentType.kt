/*
 * A content-type function that returns null for every item.
 */
package com.telriRen.gov.np.ui.screens

object PeopleToFollowDefaultContentType : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? {
        return null
    }
}
