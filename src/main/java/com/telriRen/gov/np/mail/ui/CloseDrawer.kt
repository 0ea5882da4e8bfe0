/*
 * Suspends until the given drawer has finished its close animation.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer(drawer: DrawerState) {
    drawer.close()
}
