/*
 * Models each message payload as a variant of a sealed class, so a when over Body can cover every
 * variant without an else branch. Edit, Delete and React point at another message through their
 * ref bytes.
 */
package com.telriRen.gov.np.core.nc2

sealed class Body {
    /**
     * Only text is required; reply and loc default to null, and mentions and atts default to empty
     * lists.
     */
    class Text(val text: String, val reply: ByteArray? = null, val mentions: List<String> = emptyList(),
               val atts: List<Attachment> = emptyList(), val loc: Location? = null) : Body()
    class Edit(val ref: ByteArray, val text: String) : Body()
    class Delete(val ref: ByteArray) : Body()
    class React(val ref: ByteArray, val emoji: String, val op: Int) : Body()
    /**
     * Only callId, op and media are required; the SDP and candidate fields are null by default.
     */
    class RtcSignal(val callId: ByteArray, val op: Int, val media: Int, val sdp: String? = null,
                    val cand: String? = null, val sdpMid: String? = null, val mline: Int? = null) : Body()
    class Hk(val forDev: ByteArray, val epochs: List<Epoch>) : Body()
    class HkReq(val eps: List<ByteArray>) : Body()
    class AkShare(val forDev: ByteArray, val dlVer: Long, val akSeed: ByteArray) : Body()
    class Skd(val gid: String, val skid: ByteArray, val rv: Long, val i: Long, val ck: ByteArray) : Body()
    class SkdReq(val gid: String, val skid: ByteArray) : Body()
    class DlHead(val user: String, val ver: Long, val hash: ByteArray) : Body()
    class DlVeto(val user: String, val ver: Long, val hash: ByteArray, val who: Int, val dev: ByteArray, val sig: ByteArray) : Body()
    class Receipt(val kind: Int, val mids: List<ByteArray>) : Body()
    /**
     * Both sequence bounds default to null, so a request can be made from mids alone.
     */
    class ResendReq(val mids: List<ByteArray>, val dseqFrom: Long? = null, val dseqTo: Long? = null) : Body()
    class AppData(val kind: String, val data: ByteArray) : Body()
    /** Request to remove a device. */
    class RemoveReq(val device: ByteArray) : Body()
}
