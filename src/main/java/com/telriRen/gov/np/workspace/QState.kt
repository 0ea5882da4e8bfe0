package com.telriRen.gov.np.workspace

/** Untyped query state: data, error (null when none) and the loading flag. */
data class QState(
    val data: Any? = null,
    val error: Throwable? = null,
    val loading: Boolean = true,
)
