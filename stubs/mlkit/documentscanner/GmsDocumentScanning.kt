/**
 * Stand-in of the Play-services document scanner's called members (play-services-mlkit-document-scanner
 * is not served here): instead of the camera UI it opens the system picker for images (several
 * allowed when a page limit above one is set) and hands back the picked images as the scanned pages,
 * with no PDF.
 */
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** Entry point: a scanner for the given options. */
object GmsDocumentScanning {
    @JvmStatic
    fun getClient(options: GmsDocumentScannerOptions): GmsDocumentScanner = GmsDocumentScanner(options)
}

/** Gives the IntentSender that starts a scan; its result goes to [GmsDocumentScanningResult.fromActivityResultIntent]. */
class GmsDocumentScanner internal constructor(private val options: GmsDocumentScannerOptions) {
    fun getStartScanIntent(activity: Activity): Task<IntentSender> {
        val pick = Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, options.pageLimit != 1)
        val pending = PendingIntent.getActivity(activity, 0, pick, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Tasks.forResult(pending.intentSender)
    }
}

/** The pages of a finished scan (the picked images) and the PDF (none here). */
class GmsDocumentScanningResult private constructor(val pages: List<Page>?, val pdf: Pdf?) {
    class Page(val imageUri: Uri)
    class Pdf(val uri: Uri, val pageCount: Int)

    companion object {
        /** The picked images of a picker result, in order; null when the result holds none. */
        @JvmStatic
        fun fromActivityResultIntent(data: Intent?): GmsDocumentScanningResult? {
            if (data == null) return null
            val clip = data.clipData
            val uris = if (clip != null) (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri } else listOfNotNull(data.data)
            if (uris.isEmpty()) return null
            return GmsDocumentScanningResult(uris.map { Page(it) }, null)
        }
    }
}
