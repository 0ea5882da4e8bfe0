package com.telriRen.gov.np.core.nc2app

/** A pending inbound link request, awaiting approval. */
class Nc2LinkRequest(val linkId: String, val platform: Int, val city: String, val ts: Long)
