package com.telriRen.gov.np.workspace

/** A keyed amount in integer paisa. */
data class Slice(val key: String, val paisa: Long)
