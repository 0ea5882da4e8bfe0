/*
 * Holds one snooze choice as two strings and a Long atMs value, with data-class equality.
 */
package com.telriRen.gov.np.mail.ui

data class SnoozeOption(val label: String, val detail: String, val atMs: Long)
