package com.telriRen.gov.np.ui.screens.nepgo

import com.telriRen.gov.np.core.NepGoApi
import java.util.concurrent.CancellationException

/**
 * Pairing a role-flip endpoint call with updating the cached profile's role
 * in one suspend operation, so the call site reduces to `SetRoleAction(role, session)()`.
 * Failures other than cancellation are swallowed.
 */
internal class SetRoleAction(
    private val role: String,
    private val session: NepGoSession,
) {
    /**
     * If session.me is null, it stays null after a successful call.
     */
    suspend operator fun invoke() {
        try {
            NepGoApi.setRole(role)
            // Runs only if setRole returned, so the cached role never runs ahead of the server.
            session.me = session.me?.let { me ->
                me.copy(profile = me.profile.copy(role = role))
            }
        } catch (e: CancellationException) {
            // Rethrown so that the catch below doesn't absorb cancellation.
            throw e
        } catch (e: Throwable) {
            // Ignored: the role stays as it was.
        }
    }
}
