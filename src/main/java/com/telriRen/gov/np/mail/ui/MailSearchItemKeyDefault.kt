/*
 * Key function that returns null for every item, whatever it receives.
 */
package com.telriRen.gov.np.mail.ui

object MailSearchItemKeyDefault : Function1<Any?, Void?> {
    override fun invoke(`it`: Any?): Void? = null
}
