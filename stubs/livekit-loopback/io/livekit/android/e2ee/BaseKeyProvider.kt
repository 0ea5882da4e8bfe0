/** Stand-in for tests of livekit-android's BaseKeyProvider (the served one hands its keys to native WebRTC's frame cryptor): keeps the shared and per-participant keys by index. */
package io.livekit.android.e2ee

import livekit.org.webrtc.FrameCryptorKeyProvider

@Suppress("unused")
class BaseKeyProvider(
    private val ratchetSalt: String = "",
    private val uncryptedMagicBytes: String = "",
    private val ratchetWindowSize: Int = 0,
    override var enableSharedKey: Boolean = false,
    private val failureTolerance: Int = 0,
    private val keyRingSize: Int = 16,
    private val discardFrameWhenCryptorNotReady: Boolean = false,
) : KeyProvider {
    private val sharedKeys = HashMap<Int, String>()
    private val keys = HashMap<Pair<String, Int>, String>()

    override fun setSharedKey(key: String, keyIndex: Int?): Boolean { sharedKeys[keyIndex ?: 0] = key; return true }
    override fun exportSharedKey(keyIndex: Int?): ByteArray = sharedKeys[keyIndex ?: 0].orEmpty().toByteArray()
    override fun setKey(key: String, participantId: String?, keyIndex: Int?) { keys[participantId.orEmpty() to (keyIndex ?: 0)] = key }
    override fun exportKey(participantId: String, keyIndex: Int?): ByteArray = keys[participantId to (keyIndex ?: 0)].orEmpty().toByteArray()

    // Ratcheting, the SIF trailer and the native key provider belong to the frame cryptor, which the loopback has none of.
    override fun ratchetSharedKey(keyIndex: Int?): ByteArray = throw UnsupportedOperationException("no frame cryptor in the loopback")
    override fun ratchetKey(participantId: String, keyIndex: Int?): ByteArray = throw UnsupportedOperationException("no frame cryptor in the loopback")
    override fun setSifTrailer(trailer: ByteArray) = throw UnsupportedOperationException("no frame cryptor in the loopback")
    override val rtcKeyProvider: FrameCryptorKeyProvider get() = throw UnsupportedOperationException("no frame cryptor in the loopback")
}
