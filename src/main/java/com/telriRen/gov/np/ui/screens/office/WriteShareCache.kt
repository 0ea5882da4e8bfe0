package com.telriRen.gov.np.ui.screens.office

import android.content.Context

import java.io.File

/** Writes document bytes to the cache under the document's title. */
internal fun writeShareCache(ctx: Context, st: EditorState, bytes: ByteArray): File =
    OfficeShare.writeCache(ctx, st.title, bytes)
