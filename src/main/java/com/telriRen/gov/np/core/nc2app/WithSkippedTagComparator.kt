package com.telriRen.gov.np.core.nc2app

import com.telriRen.gov.np.core.nc2.Ext

/** Orders extensions by ascending tag. */
internal class WithSkippedTagComparator : Comparator<Ext> {
    /**
     * Equal tags compare as 0, so their relative order is left to the sort used.
     */
    override fun compare(a: Ext, b: Ext): Int = compareValues(a.tag, b.tag)
}
