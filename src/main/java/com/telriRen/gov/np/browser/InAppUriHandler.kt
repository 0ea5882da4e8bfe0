package com.telriRen.gov.np.browser

import android.content.Context
import androidx.compose.ui.platform.UriHandler

/**
 * Routes Compose `Text` link clicks through [LinkRouter].
 */
internal class InAppUriHandler(private val ctx: Context) : UriHandler {
    /**
     * Every link, whatever its scheme, goes to LinkRouter with this handler's context.
     */
    override fun openUri(uri: String) {
        LinkRouter.open(ctx, uri)
    }
}
