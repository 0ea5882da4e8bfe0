/*
 * Holds one device-list entry. The low bit of role marks an approver.
 */
package com.telriRen.gov.np.core.nc2

class DLDevice(
    val id: ByteArray,
    val dskPub: ByteArray,
    val platform: Int,
    val role: Int,
    val added: Long,
    val hf: Long
) {
    val approver: Boolean get() = (role and 1).let { it != 0 }
}
