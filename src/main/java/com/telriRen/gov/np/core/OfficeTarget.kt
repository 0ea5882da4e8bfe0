package com.telriRen.gov.np.core

/**
 * What the office editor should open.
 */
data class OfficeTarget(
    val source: String,
    val id: String,
    val name: String,
    val `protected`: Boolean = false,
    val inboundUri: String? = null,
    val inboundMime: String? = null,
    val inboundWritable: Boolean = false,
)
