package com.telriRen.gov.np.ui.screens.office

import android.content.Context

import com.telriRen.gov.np.core.OfficeFormats

import java.io.File

/** Writes the PDF bytes to the cache under the document's stem. */
internal fun exportPdfFile(ctx: Context, st: EditorState, bytes: ByteArray): File =
    OfficeShare.writeCache(ctx, OfficeFormats.stemOf(st.title) + ".pdf", bytes)
