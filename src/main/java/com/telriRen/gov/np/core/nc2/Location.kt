package com.telriRen.gov.np.core.nc2

/** A location: latitude/longitude in degrees ×1e7, accuracy radius in metres, and a timestamp. */
class Location(
    val latE7: Int,
    val lonE7: Int,
    val accM: Long,
    val ts: Long,
)
