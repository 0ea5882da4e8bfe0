package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

// Serializable request and response models for the Bonga driver calls, plus the driver row model.
object Api {

  /**
   * Property names are the JSON keys as written, so renaming one changes the wire format.
   */
  @Serializable data class BongaDriverApplyRequest(
    val driving_licence_no: String,
    val vehicle_plate_no:    String,
    val bank_account_b64:    String? = null,   // optional
  )
  @Serializable data class BongaDriverApplyResponse(
    val user_id: String,
    val status:  String,
    val next:    String,
  )
  /**
   * The null default lets a cancel be sent with no reason.
   */
  @Serializable data class BongaCancelRequest(val reason: String? = null)

  /**
   * Any average taken as rating_sum / rating_count, e.g. 18.0 / 4 = 4.5, must handle a count of
   * zero.
   */
  @Serializable data class BongaDriverRow(
    val user_id:                     String,
    val status:                      String,
    val online:                      Boolean,
    val driving_licence_no:          String,
    val dl_class:                    String,
    val dl_expires_at_ms:            Long?,    // nullable
    val primary_vehicle:             String,
    val bonga_credential_id: String,
    val rating_sum:                  Double,
    val rating_count:                Long,
    val trips_completed:             Long,
    val applied_at_ms:               Long,
    val approved_at_ms:              Long?,    // nullable
    val suspended_at_ms:             Long?,    // nullable
    val bank_account_hash:           String,
  )

}
