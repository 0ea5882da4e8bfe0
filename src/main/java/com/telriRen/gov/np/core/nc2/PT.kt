/*
 * Packet and extension type codes; extension codes 1 and 2 overlap TEXT and REACT, so a code's
 * meaning depends on where it is read. The other codes group by high nibble.
 */
package com.telriRen.gov.np.core.nc2

/** NC2 packet and extension type codes. */
object PT {
    const val TEXT = 1
    const val REACT = 2
    const val EDIT = 3
    const val DELETE = 4
    const val RECEIPT = 5
    const val EXT_RESENT_OF = 1
    const val EXT_SKIPPED = 2
    const val RTC = 0x10
    const val HK = 0x20
    const val HK_REQ = 0x21
    const val RESEND_REQ = 0x22
    const val REMOVE_REQ = 0x23
    const val DL_HEAD = 0x24
    const val AK_SHARE = 0x25
    const val DL_VETO = 0x26
    const val APP_DATA = 0x30
    const val SKD = 0x40
    const val SKD_REQ = 0x41
}
