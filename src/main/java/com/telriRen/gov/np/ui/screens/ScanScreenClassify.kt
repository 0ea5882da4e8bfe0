/*
 * Runs OCR over the scanned pages and stores the Lalpurja classification in the caller's state,
 * raising a processing flag while it works.
 */
package com.telriRen.gov.np.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.scan.ClassificationResult
import com.telriRen.gov.np.scan.LalpurjaClassifier
import com.telriRen.gov.np.scan.Ocr
import com.telriRen.gov.np.scan.ScanResult

internal suspend fun classifyScan(
    context: Context,
    parsed: ScanResult,
    isProcessing: MutableState<Boolean>,
    classification: MutableState<ClassificationResult?>,
) {
    isProcessing.value = true
    try {
        val ocr = Ocr.recognise(context, parsed.pages)
        classification.value = LalpurjaClassifier.classify(ocr)
    } finally {
        // The finally block clears the flag even when OCR or classification throws, so the UI is
        // not left busy; the exception still propagates to the caller.
        isProcessing.value = false
    }
}
