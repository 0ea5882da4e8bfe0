package com.telriRen.gov.np.ui.screens.hub

/** Content-type function used for lazy items without an explicit content type: always null. */
object NullContentType : (Any?) -> Nothing? { override fun invoke(p1: Any?) = null }
