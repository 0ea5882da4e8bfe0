/*
 * Function object that returns null for every video it is given.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import com.telriRen.gov.np.core.jhalak.JhalakApi

object NoItemKey : (JhalakApi.Video) -> Nothing? {
    override fun invoke(video: JhalakApi.Video): Nothing? = null
}
