/*
 * Pairs a display name and email address with a source label.
 */
package com.telriRen.gov.np.mail

data class MailContact(val name: String, val email: String, val source: String)
