/*
 * Integer codes for six message kinds and two media kinds; the two groups reuse the same values.
 */
package com.telriRen.gov.np.core.nc2

object Rtc {
    const val OFFER = 0x01; const val ANSWER = 0x02; const val ICE = 0x03
    const val END = 0x04;   const val BUSY = 0x05;   const val REJECT = 0x06
    const val MEDIA_AUDIO = 0x01; const val MEDIA_VIDEO = 0x02
}
