package com.telriRen.gov.np.workspace

/** Typed counterpart of [QState]. */
data class QStateOf<T>(
    val data: T?,
    val error: Throwable?,
    val loading: Boolean,
)
