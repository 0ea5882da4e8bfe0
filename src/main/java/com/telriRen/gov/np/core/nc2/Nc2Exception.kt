package com.telriRen.gov.np.core.nc2

/** Failure carrying a registered reason code, an optional detail and a list of alarms. */
class Nc2Exception(
    val code: String,
    val detail: String = "",
    alarms: Collection<String> = emptyList(),
) : Exception(if (detail.isEmpty()) code else "$code: $detail") {

    init {
        require(code in ReasonCodes.ALL) { "unregistered NC2 reason code $code" }
    }

    /** Alarms, sorted and de-duplicated. */
    var alarms: List<String> = alarms.toSortedSet().toList()
        internal set
}
