/*
 * Integer platform codes 1–4; isPhone is true only for IOS and ANDROID.
 */
package com.telriRen.gov.np.core.nc2

object Plat {
    const val IOS = 1
    const val ANDROID = 2
    const val WEB = 3
    const val DESKTOP = 4

    /** iOS or Android. */
    fun isPhone(p: Int): Boolean = p == IOS || p == ANDROID
}
