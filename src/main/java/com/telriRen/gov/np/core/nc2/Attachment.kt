/*
 * Describes an attachment; w, h and durMs default to 0 when absent, and thumb and wave default to
 * null.
 */
package com.telriRen.gov.np.core.nc2

class Attachment(
    val fid: String,
    val fk: ByteArray,
    val sha: ByteArray,
    val mime: String,
    val name: String,
    val size: Long,
    val w: Long = 0,
    val h: Long = 0,
    val durMs: Long = 0,
    val thumb: ByteArray? = null,
    val wave: ByteArray? = null
)
