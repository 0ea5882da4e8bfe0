package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.MutableState
import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * Pairing the shared role-selection inputs into the `(String) -> Unit`
 * callback the role-chooser card emits. Field order matches the existing
 * selector call `choose(scope, busyRole, roleErr, ctx, session, phase, which)`;
 * [invoke] passes the six held inputs followed by the selected role.
 */
internal class RoleChooser(
    private val scope: CoroutineScope,
    private val busyRole: MutableState<String?>,
    private val roleErr: MutableState<String?>,
    private val ctx: Context,
    private val session: NepGoSession,
    private val phase: MutableState<String>,
) : (String) -> Unit {
    /**
     * p1 is the selected role. The MutableStates go through as the same objects, not snapshots, so
     * choose reads their values at click time.
     */
    override fun invoke(p1: String) = choose(scope, busyRole, roleErr, ctx, session, phase, p1)
}
