package com.telriRen.gov.np.smsimport

/**
 * Being sealed, a when over Ignored and Parsed is exhaustive.
 */
sealed class SmsParseResult {

    /** A message that was not parsed, with the reason why. */
    data class Ignored(val reason: String) : SmsParseResult()

    data class Parsed(val tx: ParsedSms) : SmsParseResult()
}
