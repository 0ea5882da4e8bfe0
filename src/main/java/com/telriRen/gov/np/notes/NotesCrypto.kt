package com.telriRen.gov.np.notes

import com.telriRen.gov.np.core.nc2.Codec
import com.telriRen.gov.np.core.nc2.DLStore
import com.telriRen.gov.np.core.nc2.Prim
import com.telriRen.gov.np.core.nc2.ByteReader
import com.telriRen.gov.np.core.nc2.StrKind
import com.telriRen.gov.np.core.nc2.ByteWriter
import java.util.LinkedHashMap

/**
 * Note content encryption: note bodies and reminder titles sealed under a
 * versioned notes-content key (NK), the NCNK key share frame and the NC2NB
 * key backup sealed to a recovery box key and signed.
 *
 * Wire frames are written with the ByteReader/ByteWriter substrate.
 */
object NotesCrypto {

  /** One notes-content key version. `status` is 1=ACTIVE (seals new
   *  notes), 2=RETIRED (open-only). */
  class NotesKey(
      val keyId: String,
      val createdMs: Long,
      val k: ByteArray,
      val status: Int
  ) {
    val active: Boolean get() = status == STATUS_ACTIVE
  }

  /** A sealed record: ciphertext plus its 24-byte nonce. */
  class Sealed(val ciphertext: ByteArray, val nonce: ByteArray)

  const val STATUS_ACTIVE = 1
  const val STATUS_RETIRED = 2

  // ------------------------------------------------------------------
  // Naming rules
  //
  // Key ids ride the key share and AAD: ^nk-[0-9a-f]{16}$, well within
  // these bounds.
  // ------------------------------------------------------------------

  /** 1..64 chars, each in !..~ */
  fun validKeyId(s: String): Boolean =
      s.length in 1..64 && s.all { it in '!'..'~' }

  /** `nk-` + 16 lowercase hex. */
  fun isNkId(s: String): Boolean = KEY_ID.matches(s)

  private val KEY_ID = Regex("^nk-[0-9a-f]{16}$")

  /** u16 length + UTF-8. */
  private fun str(s: String): ByteArray {
    val b = s.toByteArray(Charsets.UTF_8)
    // The u16 length prefix caps the string at 65535 bytes.
    require(b.size <= 0xFFFF)
    return Codec.cat(Codec.u16(b.size), b)
  }

  // ------------------------------------------------------------------
  // Key generation + AADs
  // ------------------------------------------------------------------

  /** Generate a fresh ACTIVE NK with a random `nk-<16hex>` id. */
  fun newKey(nowMs: Long): NotesKey {
    // Masking after toInt keeps each byte to two hex digits, giving the 16 hex characters that
    // isNkId expects.
    val id = "nk-" + Prim.random(8).joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    return NotesKey(id, nowMs, Prim.random(32), STATUS_ACTIVE)
  }

  /** Note body AAD: covers noteId (lowercased), version and keyId. */
  fun noteAd(noteId: String, version: Long, keyId: String): ByteArray =
      Codec.cat(Prim.L("NC2/note"), str(noteId.lowercase()), Codec.u64(version), str(keyId))

  /** Reminder title AAD: covers reminderId (lowercased) and keyId. */
  fun reminderAd(reminderId: String, keyId: String): ByteArray =
      Codec.cat(Prim.L("NC2/reminder"), str(reminderId.lowercase()), str(keyId))

  // ------------------------------------------------------------------
  // Padding: bodies above 64 KiB pad to 64 KiB steps (titles never pad).
  // Strict unpad: the tail must be 0x80 followed by zeros.
  // ------------------------------------------------------------------

  private const val BIG = 65536

  fun pad(p: ByteArray): ByteArray {
    if (p.size + 1 <= BIG) return Prim.pad(p)
    // Rounds up to the next whole 64 KiB step with room for the 0x80 marker. For example, 70000
    // bytes pad to 131072, and exactly 65536 bytes also pad to 131072.
    val padded = ByteArray(((p.size + BIG) / BIG) * BIG)
    System.arraycopy(p, 0, padded, 0, p.size)
    padded[p.size] = 0x80.toByte()
    return padded
  }

  fun unpad(p: ByteArray): ByteArray {
    // A large padded body is always at least 131072 bytes, so any size up to 65536 must be Prim's
    // padding form.
    if (p.size <= BIG) return Prim.unpad(p)
    if (p.size % BIG != 0) throw IllegalArgumentException("pad")
    var i = p.size - 1
    while (i >= 0 && p[i] == 0.toByte()) i--
    if (i < 0 || p[i] != 0x80.toByte()) throw IllegalArgumentException("pad")
    // The 0x80 marker is dropped along with the zeros after it.
    return p.copyOfRange(0, i)
  }

  // ------------------------------------------------------------------
  // Note + reminder-title records (symmetric under NK)
  // ------------------------------------------------------------------

  fun sealNote(
      key: NotesKey,
      noteId: String,
      version: Long,
      json: String,
      nonce: ByteArray = Prim.random(24)
  ): Sealed {
    val pt = pad(json.toByteArray(Charsets.UTF_8))
    return Sealed(
        Prim.aeadSeal(key.k, nonce, pt, noteAd(noteId, version, key.keyId)), nonce)
  }

  fun openNote(
      k: ByteArray, keyId: String, noteId: String, version: Long,
      ct: ByteArray, nonce: ByteArray
  ): String = String(
      unpad(Prim.aeadOpen(k, nonce, ct, noteAd(noteId, version, keyId))), Charsets.UTF_8)

  fun sealReminderTitle(key: NotesKey, reminderId: String, title: String): Sealed {
    val nonce = Prim.random(24)
    return Sealed(
        Prim.aeadSeal(key.k, nonce, title.toByteArray(Charsets.UTF_8),
            reminderAd(reminderId, key.keyId)),
        nonce)
  }

  fun openReminderTitle(
      k: ByteArray, keyId: String, reminderId: String, ct: ByteArray, nonce: ByteArray
  ): String = String(
      Prim.aeadOpen(k, nonce, ct, reminderAd(reminderId, keyId)), Charsets.UTF_8)

  // ------------------------------------------------------------------
  // NCNK key share: 1..16 keys, exactly one ACTIVE, strictly sorted
  // keyIds.
  // ------------------------------------------------------------------

  private fun writeNkes(w: ByteWriter, keys: List<NotesKey>) {
    // Sorting by UTF-8 bytes matches the strict order that readNkes checks, so the written order
    // round-trips.
    val sorted = keys.sortedWith(java.util.Comparator { a, b ->
      Codec.cmp(a.keyId.toByteArray(Charsets.UTF_8), b.keyId.toByteArray(Charsets.UTF_8))
    })
    require(sorted.size in 1..16)
    w.count(sorted.size, 16)
    for (nk in sorted) {
      w.str(nk.keyId, StrKind.ASCII, 64).u64(nk.createdMs).fixed(nk.k, 32).u8(nk.status)
    }
  }

  private fun readNkes(r: ByteReader): List<NotesKey> {
    val n = r.count(16)
    if (n < 1) throw IllegalArgumentException("empty key set")
    val out = ArrayList<NotesKey>(n)
    for (i in 0 until n) {
      val id = r.str(StrKind.ASCII, 64)
      val created = r.u64(); val k = r.take(32)
      val status = r.u8()
      // Only the values of STATUS_ACTIVE and STATUS_RETIRED are accepted.
      if (status != 1 && status != 2) throw IllegalArgumentException("status")
      out.add(NotesKey(id, created, k, status))
    }
    // Input must already be in strictly ascending key id byte order; the reader does not re-sort.
    Codec.sortedStrict(out.map { it.keyId.toByteArray(Charsets.UTF_8) })
    return out
  }

  fun encodeKeyShare(keys: List<NotesKey>): ByteArray {
    // Exactly one key must be ACTIVE; decodeKeyShare enforces the same rule on read.
    require(keys.count { it.active } == 1)
    val w = ByteWriter().raw("NCNK".toByteArray(Charsets.UTF_8)).u8(1)
    writeNkes(w, keys)
    return w.done()
  }

  fun decodeKeyShare(data: ByteArray): List<NotesKey> {
    val r = ByteReader(data)
    r.magic("NCNK", 1)
    val keys = readNkes(r)
    r.done()
    if (keys.count { it.active } != 1) {
      throw IllegalArgumentException("active count")
    }
    return keys
  }

  // ------------------------------------------------------------------
  // NK merge: RETIRED wins per keyId, only the newest active key stays
  // ACTIVE, the newest 16 keys are kept.
  // ------------------------------------------------------------------

  fun merge(local: List<NotesKey>, incoming: List<NotesKey>): List<NotesKey> {
    val merged = LinkedHashMap<String, NotesKey>()
    for (k in local + incoming) {
      val have = merged[k.keyId]
      merged[k.keyId] = when {
        have == null -> k
        // A retire on either side is kept. The key bytes come from the first-seen copy, which is
        // the local one when both sides hold the id.
        have.status == STATUS_RETIRED || k.status == STATUS_RETIRED -> {
          NotesKey(k.keyId, maxOf(have.createdMs, k.createdMs),
              have.k, STATUS_RETIRED)
        }
        else -> have
      }
    }
    val active = merged.values.filter { it.active }
        .maxWithOrNull(compareBy<NotesKey> { it.createdMs }.thenBy { it.keyId })
    val out = merged.values.map {
      if (it.active && it.keyId != active?.keyId) {
        NotesKey(it.keyId, it.createdMs, it.k, STATUS_RETIRED)
      } else {
        it
      }
    }
    // The newest 16 by createdMs are kept. Ties keep their merge order, because sortedByDescending
    // is stable.
    return out.sortedByDescending { it.createdMs }.take(16)
  }

  // ------------------------------------------------------------------
  // NC2NB: the key set sealed to a recovery box key and signed with the
  // account key.
  // ------------------------------------------------------------------

  private fun nbKey(ePub: ByteArray, boxPub: ByteArray, user: String, ss: ByteArray): ByteArray =
      Prim.H(Codec.cat(Prim.L("NC2/nkbackup"), ePub, boxPub, Codec.encUid(user)), ss)

  private fun nbAd(user: String, dlVer: Long): ByteArray =
      Codec.cat(Prim.L("NC2/nkbackup"), Codec.encUid(user), Codec.u64(dlVer))

  fun nbSigMsg(user: String, dlVer: Long, nbb: ByteArray): ByteArray =
      Codec.cat(Prim.L("NC2/nkbackup-sig"), Codec.encUid(user), Codec.u64(dlVer),
          Prim.H(Codec.cat(Prim.L("NC2/nb"), nbb)))

  fun backupSeal(
      user: String, dlVer: Long, keys: List<NotesKey>, rcBoxPub: ByteArray, akSeed: ByteArray
  ): ByteArray {
    val plain = ByteWriter().raw("NC2NK".toByteArray(Charsets.UTF_8)).u8(1)
        .u64(dlVer)
    // Keys past the first 16 in the given order are dropped before sorting. An empty list fails
    // the 1..16 check in writeNkes.
    writeNkes(plain, keys.take(16))
    val plainBytes = plain.done()
    // A fresh ephemeral key per backup means every backup gets its own wrap key.
    val eSeed = Prim.random(32)
    val ePub = Prim.x25519Pub(eSeed)
    val ss = Prim.dh(eSeed, rcBoxPub)
    val wk = nbKey(ePub, rcBoxPub, user, ss)
    val nonce = Prim.random(24)
    try {
      val ct = Prim.aeadSeal(wk, nonce, plainBytes, nbAd(user, dlVer))
      val nb = ByteWriter().raw("NC2NB".toByteArray(Charsets.UTF_8)).u8(1)
          .u64(dlVer).fixed(ePub, 32).fixed(nonce, 24).blob(ct, 8192)
          .done()
      // The 64-byte signature covers a hash of the whole NC2NB frame: version, ephemeral key,
      // nonce and ciphertext.
      return Codec.cat(nb, Prim.sign(akSeed, nbSigMsg(user, dlVer, nb)))
    } finally {
      Prim.zero(ss); Prim.zero(wk)
      Prim.zero(eSeed)
      Prim.zero(plainBytes)
    }
  }

  /** Verify NB against the stored device list of its version, then decrypt
   *  to the key set. Throws on a bad signature, an unknown signing list, or
   *  an undecryptable blob. */
  fun backupOpen(user: String, nb: ByteArray, rcBoxSk: ByteArray, store: DLStore): List<NotesKey> {
    val r = ByteReader(nb)
    r.magic("NC2NB", 1)
    val dlVer = r.u64()
    val ePub = r.take(32); val nonce = r.take(24)
    val ct = r.blob(8192)
    // The signed bytes are everything before the signature. r.done() then rejects trailing data.
    val signed = nb.copyOfRange(0, r.i)
    val sig = r.take(64)
    r.done()
    // The signature is checked before any key agreement or decryption happens.
    val dl = store.byVer[dlVer]?.dl ?: throw IllegalStateException("backup signed by an unknown device list")
    if (!Prim.verify(dl.akPub, nbSigMsg(user, dlVer, signed), sig)) {
      throw IllegalStateException("backup signature")
    }
    // The box public key is recomputed from the secret key so the wrap key derives exactly as when
    // sealing.
    val boxPub = Prim.x25519Pub(rcBoxSk)
    val ss = Prim.dh(rcBoxSk, ePub)
    val wk = nbKey(ePub, boxPub, user, ss)
    val inner: ByteArray
    try {
      inner = Prim.aeadOpen(wk, nonce, ct, nbAd(user, dlVer), "RC_DECRYPT")
    } finally {
      Prim.zero(ss); Prim.zero(wk)
    }
    val ri = ByteReader(inner)
    ri.magic("NC2NK", 1)
    // The inner version must equal the outer dlVer, which is also bound into the AAD and the
    // signature.
    if (ri.u64() != dlVer) throw IllegalStateException("backup version")
    // Unlike decodeKeyShare, this does not check how many keys are active.
    val keys = readNkes(ri)
    ri.done()
    return keys
  }
}
