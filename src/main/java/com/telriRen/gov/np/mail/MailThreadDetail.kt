/*
 * Pairs a thread's id and subject with its list of MailMessage values.
 */
package com.telriRen.gov.np.mail

data class MailThreadDetail(
    val id: String,
    val subject: String,
    val messages: List<MailMessage>
)
