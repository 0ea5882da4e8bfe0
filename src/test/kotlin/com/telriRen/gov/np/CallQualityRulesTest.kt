/*
 * Feeds one CallQualityAdapter a run of congested samples and then a run of clear ones, checking
 * which feed call returns a step and the level, reason and step counts that follow.
 */
package com.telriRen.gov.np

import com.telriRen.gov.np.call.CallQualityAdapter
import com.telriRen.gov.np.call.QualitySample
import com.telriRen.gov.np.call.QualityStep
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The sender quality ladder's rule: after the warm-up, three congested samples step down one grade; after the settle, five with headroom step back up. */
class CallQualityRulesTest {
    /**
     * Zero loss in the clear sample leaves loss as the only difference between the two samples'
     * congestion signs.
     */
    private val lossy = QualitySample(limitation = "none", rttMs = 60.0, lossPct = 9.0, availableOutgoingBps = 5_000_000.0, sentBps = 1_900_000.0)
    private val clear = QualitySample(limitation = "none", rttMs = 60.0, lossPct = 0.0, availableOutgoingBps = 5_000_000.0, sentBps = 1_100_000.0)

    @Test fun stepsDownOnCongestionAndBackUpWithHeadroom() {
        val a = CallQualityAdapter()
        // With warm-up 5, for example, seven lossy samples return null and the eighth steps down.
        repeat(CallQualityAdapter.WARMUP_SAMPLES + 2) { assertNull(a.feed(lossy)) }
        assertEquals(QualityStep.Down, a.feed(lossy))
        assertEquals(1, a.level)
        assertEquals("loss", a.lastReason)
        // The settle and up counts together, less one, return null; the next clear sample steps
        // up.
        repeat(CallQualityAdapter.SETTLE_SAMPLES + CallQualityAdapter.UP_SAMPLES - 1) { assertNull(a.feed(clear)) }
        assertEquals(QualityStep.Up, a.feed(clear))
        assertEquals(0, a.level)
        assertEquals(1, a.stepsDown)
        assertEquals(1, a.stepsUp)
    }
}
