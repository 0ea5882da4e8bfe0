package com.telriRen.gov.np.core.nc2app

import java.util.Comparator

import kotlin.comparisons.compareValues

// Orders the device's own row first.
private class Nc2AdminSelfDescComparator : Comparator<Nc2DeviceRow> {
    /**
     * Arguments are swapped so true sorts before false, putting the self row first.
     */
    override fun compare(a: Nc2DeviceRow, b: Nc2DeviceRow): Int =
        compareValues(b.self, a.self)
}
