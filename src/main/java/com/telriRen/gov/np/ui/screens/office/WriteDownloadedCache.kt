package com.telriRen.gov.np.ui.screens.office

import android.content.Context

import java.io.File

/** Writes downloaded bytes to the cache under the given name. */
internal fun writeDownloadedCache(ctx: Context, name: String, bytes: ByteArray?): File =
    OfficeShare.writeCache(ctx, name, bytes!!)
