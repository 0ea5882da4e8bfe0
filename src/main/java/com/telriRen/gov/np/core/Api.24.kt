package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

object Api {
  /**
   * Null-default fields may be absent; missing id, lang or body fails decoding.
   */
  @Serializable
  data class PostTranslation(
    val id: String,
    val lang: String,
    val title: String? = null,
    val body: String,
    val machine: Boolean? = null,
    val same: Boolean? = null,
    val cached: Boolean? = null
  )
}
