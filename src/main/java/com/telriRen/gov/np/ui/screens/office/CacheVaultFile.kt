package com.telriRen.gov.np.ui.screens.office

import android.content.Context

import com.telriRen.gov.np.core.Api

import java.io.File

// Writes a vault file's bytes to the cache under the file's name, for sharing.
private fun cacheVaultFile(ctx: Context, file: Api.VaultFile, bytes: ByteArray): File =
  OfficeShare.writeCache(ctx, file.name, bytes)
