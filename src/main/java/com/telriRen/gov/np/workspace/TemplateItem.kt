package com.telriRen.gov.np.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.Router

import kotlinx.coroutines.CoroutineScope

internal class TemplateItem(
    private val items: List<WsTemplate>,
    private val busy: MutableState<String?>,
    private val scope: CoroutineScope,
    private val err: MutableState<String?>,
    private val router: Router
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(itemScope: LazyItemScope, i: Int, composer: Composer, i2: Int) {
        val t = this.items[i]
        val onCreate = CreateTemplateAction(t, this.scope, this.busy, this.err, this.router)
        // busy holds the key of the template currently being created, or null when idle
        val isBusy = this.busy.value == t.key
        // Any non-null busy disables every card, so a second create cannot start while one runs.
        val enabled = this.busy.value == null
        TemplateCard(t, isBusy, enabled, onCreate)
    }
}
