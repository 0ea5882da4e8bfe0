/*
 * Holds vacation settings; the defaults give a disabled, empty reply with no date bounds.
 */
package com.telriRen.gov.np.mail

data class MailVacation(
    val enabled: Boolean = false,
    val subject: String = "",
    val text: String = "",
    val fromMs: Long? = null,
    val toMs: Long? = null
)
