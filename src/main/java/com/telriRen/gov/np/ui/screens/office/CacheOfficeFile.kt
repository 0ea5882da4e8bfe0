package com.telriRen.gov.np.ui.screens.office

import android.content.Context

import com.telriRen.gov.np.core.OfficeApi

import java.io.File

// Writes the document's bytes to the cache under the document's name, for sharing.
private fun cacheOfficeFile(ctx: Context, file: OfficeApi.OfficeFile, bytes: ByteArray): File =
  OfficeShare.writeCache(ctx, file.name, bytes)
