package com.telriRen.gov.np.core.nc2

/** Throws an [Nc2Exception] with the given code, detail and alarms. */
fun fail(code: String, detail: String = "", alarms: Collection<String> = emptyList()): Nothing =
    throw Nc2Exception(code, detail, alarms)
