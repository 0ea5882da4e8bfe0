package com.telriRen.gov.np.core

object ChatSafety {

    // ---- data holders -------------------------------------------------------

    data class Rels(
        val myHandle: String,
        val blocked: List<Handle>,
        val muted: List<Handle>,
        val requests: List<RequestRow>,
        val pending: List<Handle>
    ) {
        data class Handle(val publicId: String, val displayName: String, val avatarPhotoId: String?)
    }

    /**
     * Privacy() with no arguments leaves online status and read receipts visible and sets dmPolicy
     * to "connections".
     */
    data class Privacy(
        val hideOnline: Boolean = false,
        val hideReadReceipts: Boolean = false,
        val dmPolicy: String = "connections"
    )

    data class ReportMessage(
        val id: String,
        val fromHandle: String,
        val fromMe: Boolean,
        val ts: Long,
        val text: String
    )

    /**
     * Only error must be given; message and blocked default to an empty string and false.
     */
    data class ReportResult(
        val error: String?,
        val message: String = "",
        val blocked: Boolean = false
    )

    data class RequestRow(
        val thread: String,
        val publicId: String,
        val handle: String,
        val displayName: String,
        val initials: String,
        val avatarPhotoId: String?,
        val reason: String,
        val lastTs: Long
    )

    /**
     * targetHandle and value are nullable, so events with no target or value carry null there.
     */
    data class SystemEvent(
        val id: String,
        val kind: String,
        val actorHandle: String,
        val actorIsMe: Boolean,
        val targetHandle: String?,
        val value: String?,
        val text: String,
        val ts: Long
    )

}
