/*
 * Runs a backup with the given cipher and writes the returned text into msg, or "Backed up" when
 * the call returns null.
 */
package com.telriRen.gov.np.ui.notes

import android.content.Context

import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.notes.NotesKeys

import javax.crypto.Cipher

internal suspend fun backupNudge_backup(ctx: Context, cipher: Cipher, msg: MutableState<String?>) {
    msg.value = NotesKeys.backupWithCipher(ctx, cipher) ?: "Backed up"
}
