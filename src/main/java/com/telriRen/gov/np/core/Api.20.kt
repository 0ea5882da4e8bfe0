package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

object Api {
  // ---- History ----
  @Serializable
  data class HistoryResponse(
    val messages: List<StoredMessage>,
    val reactions: List<ReactionRow>,
  )

  /**
   * Message reads "HTTP <code> on <path>"; errorCode defaults to null.
   */
  class HttpError(
    val code: Int,
    val path: String,
    val errorCode: String? = null,        // optional error code (e.g. "not_connected")
  ) : RuntimeException("HTTP $code on $path") {
    /**
     * Needs both status 403 and errorCode "not_connected"; a bare 403, or that code with another
     * status, gives false.
     */
    val isNotConnected: Boolean get() = code == 403 && errorCode == "not_connected"
  }

  // ---- Identity (X25519) ---------------------------------------------------------
  /** Request body carrying this user's base64-encoded identity public key. */
  @Serializable
  data class IdentityKeyRequest(
    val public_key_b64: String,
  )

  /** Identity public key of a user, as returned for that user's id. */
  @Serializable
  data class IdentityKeyResponse(
    val user_id: String,
    val identity_key_x25519: String,
  )

}
