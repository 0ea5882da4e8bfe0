package com.telriRen.gov.np.core.nc2

import com.telriRen.gov.np.core.nc2.ReasonCodes.UiClass.*
import com.telriRen.gov.np.core.nc2.ReasonCodes.UiClass.DL

/** The registry of reason codes and the UI class each one maps to. */
object ReasonCodes {
    // Each code maps to exactly one of these classes. uiClass checks CLASS before CLIENT, so a
    // code listed in both takes its CLASS value. Because CLASS is built with mapOf, a key written
    // twice keeps only its last value, with no error, so a repeated code would quietly change its
    // class. REF is the key set of CLASS, and ALL adds the CLIENT keys, so REF never includes a
    // client-local code. Every entry in VECTOR_EXEMPT is also an INTERNAL code in CLASS. When a
    // new INTERNAL code is added, it has to be added to both sets if it should stay exempt. A code
    // that appears in neither map gets null from uiClass, so callers must deal with null rather
    // than assume a default class.
    enum class UiClass { RED, RED_GLOBAL, AMBER, GREY, UPDATE, IGNORE, DL, SEND, LINK, RC, FILE, INTERNAL }

    /** Every code the core can emit with its UI class. */
    val CLASS: Map<String, UiClass> = mapOf(
        // wire / framing
        "ENC_MAGIC" to RED, "ENC_VERSION" to RED, "ENC_TRUNCATED" to RED,
        "ENC_TRAILING" to RED, "ENC_LEN" to RED, "ENC_COUNT" to RED, "ENC_OPT" to RED,
        "ENC_ORDER" to RED, "ENC_INT_RANGE" to RED, "ENC_STR" to RED, "ENC_UTF8" to RED,
        "ENC_CONTROL" to RED, "B64_ALPHABET" to RED, "B64_LENGTH" to RED,
        "B64_NONCANONICAL" to RED, "HDR_CID" to RED, "HDR_DSEQ" to RED, "HDR_FLAGS" to RED,
        "HDR_EXC" to RED, "HDR_DEVSET" to RED, "HDR_HEADS" to RED, "HDR_SK" to RED,
        "HDR_COUNT" to RED, "ENV_CT_LEN" to RED, "PAYLOAD_FIELD" to RED,
        "PAD_INVALID" to RED, "HEADER_MISMATCH" to RED, "UNKNOWN_SENDER_DEVICE" to RED,
        "HEAD_MISMATCH" to RED, "SIG_INVALID" to RED, "REMOVED_DEVICE" to RED,
        "DEVICE_SET_MISMATCH" to RED, "TS_SKEW" to RED, "WRAP_FAIL" to RED,
        "COMMIT_MISMATCH" to RED, "AEAD_FAIL" to RED, "DSEQ_EQUIVOCATION" to RED,
        // internal failures: primitive faults and seal rejections
        "PRIM_LEN" to INTERNAL, "PRIM_KEYLEN" to INTERNAL, "AEAD_SHORT" to INTERNAL,
        "SEAL_TGT" to INTERNAL, "SEAL_FD" to INTERNAL, "SEAL_HW" to INTERNAL,
        "SEAL_POLICY" to INTERNAL,
        // send-time failures
        "DH_ZERO" to SEND, "PAYLOAD_TOO_LARGE" to SEND,
        "SPK_DEVICE" to SEND, "SPK_SIG" to SEND, "SPK_EXPIRED" to SEND,
        "SPK_VALIDITY" to SEND, "SPK_POINT" to SEND,
        // needs an update
        "UNSUPPORTED_VERSION" to UPDATE, "PAYLOAD_TYPE" to UPDATE, "UNSUPPORTED_PHASE" to UPDATE,
        // own-chain, RED_GLOBAL
        "OWN_DL_UNSERVED" to RED_GLOBAL, "OWN_DL_FORK" to RED_GLOBAL,
        "OWN_GHOST_DEVICE" to RED_GLOBAL, "DL_FORK" to RED_GLOBAL,
        // unknown → grey
        "DL_UNKNOWN_VERSION" to GREY, "WRONG_DEVICE" to GREY, "SPK_UNKNOWN" to GREY,
        "HK_EPOCH_MISSING" to GREY,
        "NO_KEY_FOR_DEVICE" to GREY,
        "BEFORE_HF" to GREY,
        // replay/control noise
        "REPLAY" to IGNORE, "CTL_UNAUTHORISED" to IGNORE, "HK_NOT_OWN" to IGNORE,
        "HK_DL_VER" to IGNORE, "HK_MINTER" to IGNORE, "HK_FUTURE" to IGNORE,
        "HK_CREATED" to IGNORE, "DL_VETO_SIG" to IGNORE,
        // DL enforcement
        "DL_POINT" to DL, "DL_DEVID" to DL, "DL_APPROVERS" to DL,
        "DL_WEB_APPROVER" to DL, "DL_BY" to DL, "DL_ADDED" to DL,
        "DL_FLAGS" to DL, "DL_RESET" to DL, "DL_AKROT" to DL,
        "DL_PREV" to DL, "DL_VER" to DL, "DL_TOMBSTONE" to DL,
        "DL_COUNT" to DL, "DL_DEVICE" to DL,
        "DL_COSIG" to DL, "DL_USER" to DL, "DL_TS_FUTURE" to DL,
        "DL_SIG_AK" to DL, "DL_SIG_BY" to DL, "DL_GENESIS" to DL, "DL_TS" to DL,
        "DL_LEAVE_SIG" to DL, "DL_LEAVE_PRESENT" to DL, "DL_RESET_OLD_DEVICE" to DL,
        "DL_RESET_HOLD" to DL, "DL_AKCHANGE" to DL, "DL_AKROT_SIG" to DL,
        "DL_RECOVERY_APPROVERS" to DL, "DL_DEVICE_MUTATED" to DL, "DL_NEEDS_AKROT" to DL,
        "DL_SENSITIVE" to DL, "DL_DELAY_PENDING" to DL, "DL_GAP" to DL,
        "DL_ROLLBACK" to DL, "DL_VETOED" to DL, "DL_BACKWARD" to DL,
        // link
        "LINK_SIG" to LINK, "LINK_DECRYPT" to LINK, "LINK_ADEV" to LINK,
        "LINK_DL" to LINK, "LINK_HF" to LINK, "LINK_EPOCH" to LINK,
        "LINK_SEED" to LINK, "LINK_SAS_COMMIT" to LINK,
        // RC failures
        "RC_FORMAT" to RC, "RC_DECRYPT" to RC, "RC_BACKUP_SIG" to RC, "RC_EPOCH" to RC,
        // file transfer
        "FILE_HASH" to FILE, "FILE_FORMAT" to FILE, "FILE_TRUNCATED" to FILE, "FILE_CHUNK" to FILE,
    )

    /** Client-local codes, kept apart from [CLASS]. */
    val CLIENT: Map<String, UiClass> = mapOf(
        "REF_UNKNOWN" to IGNORE,
        "QUARANTINED" to RED,
    )

    /** Internal-failure codes exempt from the vector set. */
    val VECTOR_EXEMPT: Set<String> = setOf(
        "PRIM_LEN", "PRIM_KEYLEN", "AEAD_SHORT", "SEAL_TGT", "SEAL_FD", "SEAL_HW",
        "SEAL_POLICY",
    )

    /** The codes of [CLASS]. */
    val REF: Set<String> = CLASS.keys

    /** Every known code: [REF] plus the [CLIENT] codes. */
    val ALL: Set<String> = REF + CLIENT.keys

    /** Classifies any code, or returns null for an unknown one. */
    fun uiClass(code: String): UiClass? = CLASS[code] ?: CLIENT[code]
}
