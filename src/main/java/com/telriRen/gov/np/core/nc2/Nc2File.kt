/*
 * Splits plaintext into 64 KiB chunks, seals each with an AEAD behind a 24-byte header, and hashes
 * the whole blob under a label. The header holds the magic, LOG2, two zero bytes and a 16-byte
 * prefix. It feeds each chunk's nonce (prefix plus chunk index) and each chunk's associated data
 * (header, index and a last-chunk flag). Decryption, in memory or from a file, checks the header,
 * finds the chunk boundaries from the length alone, and stops at the first remainder no longer
 * than CS+16 bytes. downloadToDisk hashes while streaming, so decryptFile skips the hash.
 */
package com.telriRen.gov.np.core.nc2

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile

/** Chunked file encryption framing. */
object Nc2File {
    /**
     * Caps encrypt input: 50,000,000 bytes is 763 chunks, below MAX_CHUNKS.
     */
    const val MAX_PLAINTEXT = 50_000_000L
    const val LOG2 = 16
    const val CS = 1 shl LOG2                 // 65536
    const val HEADER_LEN = 24
    /**
     * Bounds the body accepted on read to 1024 sealed chunks of CS+16 bytes, 67,125,248 bytes.
     */
    const val MAX_CHUNKS = 1024
    /** The file format's magic: the header starts with it, then LOG2 and two zero bytes, then the 16-byte prefix. */
    private val MAGIC = "NC2FL".toByteArray(Charsets.UTF_8)
    fun header(prefix: ByteArray): ByteArray {
        require(prefix.size == 16)
        return Codec.cat(
            MAGIC,
            byteArrayOf(LOG2.toByte(), 0, 0), prefix,
        )
    }

    /**
     * The 16-byte prefix plus the 8-byte index gives every chunk of one file its own nonce.
     */
    private fun chunkNonce(prefix: ByteArray, i: Long): ByteArray = Codec.cat(prefix, Codec.u64(i))
    /**
     * Binding header, index and last flag into the AD makes reordered chunks, chunks from another
     * header, or a file cut at a chunk boundary fail authentication.
     */
    private fun chunkAd(header: ByteArray, i: Long, last: Boolean): ByteArray =
        Codec.cat(header, Codec.u64(i), byteArrayOf(if (last) 1 else 0))

    fun fileHash(blob: ByteArray): ByteArray = Prim.H(Codec.cat(Prim.L("NC2/file"), blob))

    /** Encrypt plaintext to (blob, hash). */
    fun encrypt(fk: ByteArray, data: ByteArray, prefix: ByteArray? = null): Pair<ByteArray, ByteArray> {
        if (data.size > MAX_PLAINTEXT) fail("FILE_FORMAT", "too large")
        val nonce = prefix ?: Prim.random(16)
        val hdr = header(nonce)
        // At least one chunk, so empty data still yields a 16-byte sealed chunk and a 40-byte
        // blob; 100,000 bytes gives n = 2, pieces of 65,536 and 34,464 bytes.
        val n = maxOf(1, (data.size + CS - 1) / CS)
        val out = ByteArrayOutputStream(HEADER_LEN + data.size + n * 16)
        out.write(hdr)
        for (i in 0 until n) {
            val piece = data.copyOfRange(i * CS, minOf(data.size, (i + 1) * CS))
            out.write(Prim.aeadSeal(fk, chunkNonce(nonce, i.toLong()), piece, chunkAd(hdr, i.toLong(), i == n - 1)))
        }
        val blob = out.toByteArray()
        return blob to fileHash(blob)
    }

    private fun checkHeader(head: ByteArray, totalLen: Long) {
        // The smallest valid blob is the header plus one empty sealed chunk; head[5] must equal
        // 16, the LOG2 that header writes.
        if (totalLen < HEADER_LEN + 16 || !head.copyOfRange(0, 5).contentEquals(MAGIC)
            || head[5].toInt() != 16 || head[6] != 0.toByte() || head[7] != 0.toByte()) {
            fail("FILE_FORMAT")
        }
        if ((totalLen - HEADER_LEN) > MAX_CHUNKS.toLong() * (CS + 16)) fail("FILE_FORMAT", "too many chunks")
    }

    /** Verify the file hash of [blob], then authenticate each chunk. */
    @Throws(IOException::class)
    fun decrypt(fk: ByteArray, blob: ByteArray, sha: ByteArray, size: Long): ByteArray {
        if (!Prim.ctEq(fileHash(blob), sha)) fail("FILE_HASH")
        // A short blob is zero-padded to HEADER_LEN so checkHeader rejects it on length instead of
        // indexing past the end.
        checkHeader(blob.copyOfRange(0, minOf(blob.size, HEADER_LEN)).let {
            if (it.size < HEADER_LEN) it.copyOf(HEADER_LEN) else it
        }, blob.size.toLong())
        val hdr = blob.copyOfRange(0, HEADER_LEN)
        val nonce = blob.copyOfRange(8, HEADER_LEN)
        val out = ByteArrayOutputStream()
        var i = 0L
        var pos = HEADER_LEN
        while (pos < blob.size) {
            val rem = blob.size - pos
            // Any remainder up to one full sealed chunk is last, matching encrypt's final piece of
            // 1 to CS bytes; the 100,056-byte blob from 100,000 bytes reads chunk 0 as 65,552
            // bytes, then 34,480 as last.
            val last = rem <= CS + 16
            val clen = if (last) rem else CS + 16
            if (clen < 16) fail("FILE_FORMAT")
            // A failure on a last chunk reports FILE_TRUNCATED, since a blob cut at a chunk
            // boundary presents an earlier chunk as last and its AD no longer matches.
            out.write(Prim.aeadOpen(fk, chunkNonce(nonce, i), blob.copyOfRange(pos, pos + clen), chunkAd(hdr, i, last),
                if (last) "FILE_TRUNCATED" else "FILE_CHUNK"))
            pos += clen; i += 1
            if (last) break
        }
        // The expected plaintext size is compared only after every chunk has authenticated.
        if (out.size().toLong() != size) fail("FILE_FORMAT", "size")
        return out.toByteArray()
    }

    /**
     * Streams [src] to [dest], hashing while writing, and returns whether the
     * hash over the whole blob matches [sha]. Fails once more than [maxBytes]
     * bytes arrive; the default cap is header + MAX_CHUNKS*(CS+16).
     */
    fun downloadToDisk(src: InputStream, dest: File, sha: ByteArray, maxBytes: Long = HEADER_LEN + MAX_CHUNKS.toLong() * (CS + 16)): Boolean {
        // Seeded with the same label that fileHash prepends to the blob.
        val h = Blake2bStream(Prim.L("NC2/file"))
        var written = 0L
        FileOutputStream(dest).use { fos ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = src.read(buf); if (n < 0) break
                written += n
                // The read that crosses maxBytes is not written, but earlier bytes remain in dest.
                if (written > maxBytes) fail("FILE_FORMAT", "too many chunks")
                h.update(buf, n); fos.write(buf, 0, n)
            }
            fos.flush()
        }
        // dest is kept whatever the result; the caller acts on the returned match.
        return Prim.ctEq(h.digest(), sha)
    }

    /** Decrypt a chunked blob at rest from [src] into [out], one chunk at a time.
     *  Same checks as [decrypt], apart from the file hash. */
    @Throws(IOException::class)
    fun decryptFile(fk: ByteArray, src: File, size: Long, out: OutputStream) {
        val raf = RandomAccessFile(src, "r")
        try {
            val total = raf.length()
            val head = ByteArray(HEADER_LEN)
            // A file shorter than the header leaves head all zero, and checkHeader then fails on
            // the length.
            if (total >= HEADER_LEN) raf.readFully(head)
            checkHeader(head, total)
            val nonce = head.copyOfRange(8, HEADER_LEN)
            var pos = HEADER_LEN.toLong(); var i = 0L; var written = 0L
            while (true) {
                val rem = total - pos
                val last = rem <= CS + 16
                // The Int conversion holds because rem is at most CS+16 here.
                val clen = if (last) rem.toInt() else CS + 16
                if (clen < 16) fail("FILE_FORMAT")
                val buf = ByteArray(clen)
                raf.seek(pos); raf.readFully(buf)
                val pt = Prim.aeadOpen(fk, chunkNonce(nonce, i), buf, chunkAd(head, i, last),
                    if (last) "FILE_TRUNCATED" else "FILE_CHUNK")
                out.write(pt); written += pt.size; pos += clen; i += 1
                if (last) break
            }
            if (written != size) fail("FILE_FORMAT", "size")
        } finally { raf.close() }
    }

    /**
     * Deterministic pattern cycling through 0 to 250, so byte 251 is 0 again.
     */
    fun vectorPlaintext(n: Int): ByteArray = ByteArray(n) { (it % 251).toByte() }
}
