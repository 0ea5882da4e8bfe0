package com.telriRen.gov.np.notes

import android.util.Log

import com.telriRen.gov.np.core.nc2.Nc2File

/**
 * Fetch a note's attachment and decrypt it. The local cache is used
 * when present; otherwise the file is downloaded (capped at 25 MB)
 * and cached.
 */
internal suspend fun readFileBody(f: NoteFile, noteId: String): ByteArray? {
    val f0 = NotesRepo.cacheFile(f.fileId)
    // Downloaded bytes are cached before decrypting, so the cache holds the encrypted form.
    val bytes = if (f0.exists()) f0.readBytes()
    else NotesHttp.getBytes("/v1/notes/$noteId/files/${f.fileId}", 26214400L)
        ?.also { f0.writeBytes(it) }
        ?: return null
    return try {
        Nc2File.decrypt(
            NotesHttp.unb64(f.fk),
            bytes,
            NotesHttp.unb64(f.sha),
            f.size,
        )
    } catch (e: Throwable) {
        // Any decrypt failure is logged and yields null, the same as a failed download.
        Log.w("Notes", "file open failed: ${e.message}"); null
    }
}
