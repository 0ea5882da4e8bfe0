package com.telriRen.gov.np.call

/**
 * Deterministic state machine that steps a call DOWN one grade when the link is
 * congested and back UP one grade when it recovers.
 */
class CallQualityAdapter(startLevel: Int = START_LEVEL) {
  companion object {
    val LADDER: List<QualityLevel> = listOf(
      QualityLevel(1280, 720, 30, 2_000_000),
      QualityLevel(960, 540, 30, 1_200_000),
      QualityLevel(960, 540, 24, 850_000),
      QualityLevel(640, 360, 24, 600_000),
      QualityLevel(640, 360, 20, 400_000),
      QualityLevel(480, 270, 15, 250_000),
    )
    const val START_LEVEL = 0

    const val DOWN_SAMPLES = 3 // consecutive congested samples to step down
    const val UP_SAMPLES = 5 // consecutive headroom samples to step up (base)
    const val PROBE_SAMPLES = 15 // quiet samples before an opportunistic probe step up (base)
    const val SETTLE_SAMPLES = 2 // settle after a transition
    const val SAMPLE_SECONDS = 2

    // Warm-up: the first samples of a call are ignored.
    const val WARMUP_SAMPLES = 5

    // Congestion bar.
    const val LOSS_BAD_PCT = 5.0
    const val RTT_BAD_MS = 400.0
    const val BWE_START_KBPS = 1200
    const val BWE_LOW_RATIO = 0.7 // available < current cap × 0.7 = real trim
    const val OWN_CAP_RATIO = 0.85 // bandwidth-limited send far below the current cap
    const val BWE_MIN_KBPS = 150

    const val LOSS_OK_PCT = 2.0

    // Calm/headroom for RECOVERY only.
    const val RTT_OK_MS = 250.0
    const val HEADROOM_RATIO = 0.9 // available must reach the next grade's cap × 0.9
    // Sending below available × this ratio counts as app-limited, not congested.
    const val APP_LIMITED_RATIO = 0.5

    // A down-step within this many samples of the preceding up-step is the ladder
    // wobbling; it doubles the backoff on the recovery bars.
    const val OSCILLATION_WINDOW = 8
    const val MAX_BACKOFF = 4 // cap on the recovery-bar multiplier

    const val ADAPT_VERSION = 2

    /**
     * Why the link counts as congested at the cap [capBps], or null:
     * - "loss" / "rtt": either is beyond its bad bar.
     * - "bwe": the available outgoing bitrate has fallen well below the cap and
     *   the sender isn't app-limited (sending far below what is available).
     * - "bwlim": no available bitrate known, the encoder reports a bandwidth
     *   limit while sending well below the cap, and loss or RTT corroborate.
     * - "cpu": the encoder is CPU-limited.
     */
    fun congestionReason(s: QualitySample, capBps: Double): String? {
      if (s.lossPct != null && s.lossPct > LOSS_BAD_PCT) return "loss"
      if (s.rttMs != null && s.rttMs > RTT_BAD_MS) return "rtt"

      val avail = s.availableOutgoingBps
      if (avail != null && avail > 0) {
        val sent = s.sentBps
        val appLimited = sent != null && sent < avail * APP_LIMITED_RATIO
        if (avail < capBps * BWE_LOW_RATIO && !appLimited) return "bwe"
      } else if (s.limitation == "bandwidth" && s.sentBps != null && s.sentBps < capBps * OWN_CAP_RATIO &&
        ((s.lossPct != null && s.lossPct >= LOSS_OK_PCT) || (s.rttMs != null && s.rttMs >= RTT_OK_MS))
      ) {
        return "bwlim"
      }

      if (s.limitation == "cpu") return "cpu"
      return null
    }

    fun calm(s: QualitySample): Boolean =
      (s.lossPct == null || s.lossPct < LOSS_OK_PCT) && (s.rttMs == null || s.rttMs < RTT_OK_MS)

    fun hasHeadroom(s: QualitySample, nextCapBps: Double): Boolean {
      if (!calm(s)) return false
      return s.availableOutgoingBps == null || s.availableOutgoingBps >= nextCapBps * HEADROOM_RATIO
    }

    fun isBad(s: QualitySample): Boolean = congestionReason(s, LADDER[0].maxBitrateBps.toDouble()) != null
  }

  var level: Int = startLevel.coerceIn(0, LADDER.lastIndex)
    private set
  private var bad = 0 // consecutive congested samples
  private var good = 0 // consecutive headroom samples (counts toward the ramp)
  private var quiet = 0 // non-congested samples below the top grade (counts toward a probe)
  private var settle = 0 // settle samples remaining after a transition
  private var seen = 0 // total samples fed
  private var backoff = 1 // backoff multiplier on the recovery bars (×1/2/4)
  private var sinceUp = Int.MAX_VALUE / 2 // samples since the last up-step
  var stepsUp = 0
    private set
  var stepsDown = 0
    private set
  var lastReason: String? = null
    private set

  private val log = mutableListOf<QualityStepRecord>()
  fun getLog(): List<QualityStepRecord> = log
  fun stepLog(): String = log.joinToString(",") { "${it.t}:${if (it.up) "up" else "down"}:${it.reason}" }

  /** Current ladder level. */
  fun getCurrent(): QualityLevel = LADDER[level]

  /** Feed one sample; returns a QualityStep when the level changed, else null. */
  fun feed(s: QualitySample): QualityStep? {
    seen++
    sinceUp++ // sample count since the last up-step (oscillation window)
    if (seen <= WARMUP_SAMPLES) return null // warm-up: hold steady
    if (settle > 0) {
      settle--; return null
    }

    val reason = congestionReason(s, getCurrent().maxBitrateBps.toDouble())
    if (reason != null) {
      good = 0
      quiet = 0
      bad++
      if (bad >= DOWN_SAMPLES) {
        bad = 0
        if (level < LADDER.lastIndex) {
          // Down: a quick fall right after an up-step = oscillation → back off.
          if (sinceUp <= OSCILLATION_WINDOW) backoff = minOf(backoff * 2, MAX_BACKOFF)
          level++
          stepsDown++
          record(false, reason)
          return QualityStep.Down
        }
      }
      return null
    }
    bad = 0

    // Already at the top grade: nothing to recover.
    if (level == 0) {
      good = 0
      quiet = 0
      return null
    }

    // Recovery toward the next grade up, in two modes:
    //   headroom — enough consecutive samples with headroom for the next grade.
    //   probe    — a long quiet stretch ending in a calm sample.
    quiet++
    val next = LADDER[level - 1]
    good = if (hasHeadroom(s, next.maxBitrateBps.toDouble())) good + 1 else 0
    val mode = when {
      good >= backoff * UP_SAMPLES -> "headroom"
      quiet >= backoff * PROBE_SAMPLES && calm(s) -> "probe"
      else -> null
    }
    if (mode != null) {
      level--
      stepsUp++
      sinceUp = 0
      record(true, mode)
      return QualityStep.Up
    }
    return null
  }

  /** Reset counters, start the settle window, log the change. */
  private fun record(up: Boolean, reason: String) {
    bad = 0; good = 0; quiet = 0; settle = SETTLE_SAMPLES; lastReason = reason
    if (log.size < 40) log.add(QualityStepRecord(seen * SAMPLE_SECONDS, up, reason, level))
  }
}
