/*
 * Gives notes code one entry point that simply delegates to Nc2.ensurePrimitives.
 */
package com.telriRen.gov.np.notes

import com.telriRen.gov.np.core.nc2app.Nc2

object Nc2Dependencies {
    fun ensure() = Nc2.ensurePrimitives()
}
