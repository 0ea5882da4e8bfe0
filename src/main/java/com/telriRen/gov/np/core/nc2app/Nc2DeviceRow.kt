package com.telriRen.gov.np.core.nc2app

/** One device in the approver device list. */
class Nc2DeviceRow(
    val id: String,
    val platform: Int,
    val label: String,
    val state: String,
    val lastSeenMs: Long,
    val approver: Boolean,
    val addedMs: Long,
    val hfMs: Long,
    val listed: Boolean,
    val self: Boolean
)
