package com.telriRen.gov.np.call

/** One rung of the sender quality ladder: capture size, frame rate and bitrate cap. */
data class QualityLevel(val width: Int, val height: Int, val fps: Int, val maxBitrateBps: Int)

/** What one stats tick tells the quality adapter about the link. */
data class QualitySample(
    val limitation: String?,
    val rttMs: Double?,
    val lossPct: Double?,
    val availableOutgoingBps: Double?,
    val sentBps: Double?,
)

/** A change of ladder level. */
enum class QualityStep { Up, Down }

/** A logged level change: seconds into the call, direction, reason and the new level. */
data class QualityStepRecord(val t: Int, val up: Boolean, val reason: String, val level: Int)

/** One WebRTC stats entry (RTCStats' type and members). */
data class StatEntry(val type: String, val members: Map<String, Any?>?)
