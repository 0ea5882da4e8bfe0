/*
 * Suspend task that passes its sender and false to MailApi.allowSenderImages; the scope goes
 * unused and errors reach the caller.
 */
package com.telriRen.gov.np.mail.ui

import com.telriRen.gov.np.mail.MailApi

import kotlinx.coroutines.CoroutineScope

internal class AllowSenderImagesTask(private val sender: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        MailApi.allowSenderImages(sender, false)
    }
}
