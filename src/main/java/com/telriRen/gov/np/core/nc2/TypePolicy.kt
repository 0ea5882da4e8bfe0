package com.telriRen.gov.np.core.nc2

/** Per-type message policy. */
internal class TypePolicy(
    val ckinds: Set<Int>,
    val nohist: Boolean,
    val silent: String,
    val directed: Boolean = false,
    val receipted: Boolean = false,
    val sendOnly: Boolean = false,
)
