/*
 * Opens a search result by pushing a Reader route for its id onto MailNav.
 */
package com.telriRen.gov.np.mail.ui

import com.telriRen.gov.np.mail.MailThread

private fun MailSearchOpenThread(
    thread: MailThread,
) {
    MailNav.push(MailRoute.Reader(thread.id))
}
