package com.telriRen.gov.np.core.nc2app

import java.util.Comparator

import kotlin.comparisons.compareValues

// Falls back to ordering approvers first when the wrapped comparator ties.
private class Nc2AdminApproverThenComparator(
    private val comparator: Comparator<Nc2DeviceRow>,
) : Comparator<Nc2DeviceRow> {
    override fun compare(a: Nc2DeviceRow, b: Nc2DeviceRow): Int {
        val cmp = comparator.compare(a, b)
        if (cmp != 0) return cmp
        // Swapped arguments put approver rows first, applied only when the wrapped comparator
        // ties.
        return compareValues(b.approver, a.approver)
    }
}
