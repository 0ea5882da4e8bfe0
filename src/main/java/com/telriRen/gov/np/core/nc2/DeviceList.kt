/*
 * Describes one version of a user's device list, linked to the version before it by prev. The
 * roster is sorted by id, so the input order does not matter. ids and approvers return sets of hex
 * ids, which can be compared with set operations.
 */
package com.telriRen.gov.np.core.nc2

/**
 * Device list.
 */
// ---------- Tuple fields ----------
class DeviceList(
    val userId: String, val ver: Long, val prev: ByteArray,
    val akPub: ByteArray, val ts: Long, val flags: Int, val by: ByteArray,
    val rc: RcKeys?, val akrot: AkRot?, val reset: ResetField?,
    devices: List<DLDevice>,
) {
    // roster sorted ascending by id
    val devices = devices.sortedWith { a, b -> Codec.cmp(a.id, b.id) }
    /**
     * Matches ids by content and returns null when the device is absent.
     */
    fun dev(i: ByteArray) = devices.firstOrNull { it.id.contentEquals(i) }
    fun ids() = devices.map { it.id.hex() }.toSet()
    fun approvers() = devices.filter { it.approver }.map { it.id.hex() }.toSet()

    companion object {
        // Flags are bit masks, so 0b101 sets both F_RESET and F_DELAYED.
        const val F_RESET = 0b1
        const val F_TOMBSTONE = 0b10
        const val F_DELAYED = 0b100
        const val MAX_APPROVERS = 2
        const val MAX_DEVICES = 16
        const val MAX_BYTES = 4096
        const val AUTH_AK = 1
        const val AUTH_RC = 2
    }
}
