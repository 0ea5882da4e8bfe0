package com.telriRen.gov.np.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

import com.telriRen.gov.np.core.nl

internal class MyDocsHeader(private val mine: List<WsDoc>?) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(itemScope: LazyItemScope, composer: Composer, i: Int) {
        // Null mine appends nothing. A list of 3 appends "  3", and an empty list appends "  0".
        val s = nl("My documents", "मेरा कागजातहरू") + (if (this.mine == null) "" else "  " + this.mine.size)
        SectionTitle(s)
    }
}
