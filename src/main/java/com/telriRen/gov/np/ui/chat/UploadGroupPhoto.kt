/*
 * Sets a group photo: encode the image as JPEG Base64, upload it, then attach the returned URL to
 * the thread.
 */
package com.telriRen.gov.np.ui.chat

import android.content.Context
import android.net.Uri

import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.screens.nepgo.jpegBase64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadGroupPhoto(thread: String, ctx: Context, uri: Uri): String? {
    // Encoding runs on the IO dispatcher, and any exception or null result returns the same
    // failure message.
    val b64 = try { withContext(Dispatchers.IO) { jpegBase64(ctx, uri) } } catch (e: Throwable) { null }
        ?: return nl("Couldn't upload that photo. Try another.", "फोटो अपलोड हुन सकेन। अर्को प्रयास गर्नुहोस्।")
    val url = ChatSafety.uploadImage(b64)
        ?: return nl("Couldn't upload that photo. Try another.", "फोटो अपलोड हुन सकेन। अर्को प्रयास गर्नुहोस्।")
    return ChatSafety.setGroupPhoto(thread, url)
}
