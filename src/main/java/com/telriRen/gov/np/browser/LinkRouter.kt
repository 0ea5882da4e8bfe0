package com.telriRen.gov.np.browser

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.telriRen.gov.np.Router

/**
 * One entry point for "open this URL in the app": URLs of our own site go
 * straight to a native screen when [NativeLinks] can take them, Blocked links
 * get a refusal toast, and everything else opens in [BrowserActivity].
 */
object LinkRouter {

    // Process-wide router for site-URL → native-screen mapping; null whenever
    // no Router exists.
    @Volatile
    var router: Router? = null

    /**
     * Native routing is tried only for Kind.Web, so a Blocked link can never reach NativeLinks.
     */
    fun open(ctx: Context, raw: String?) {
        // normalize() fails closed on bad input: null = refuse.
        val url = SafeLinks.normalize(raw) ?: return
        val kind = SafeLinks.kindOf(url)
        // Internal site URLs become native screens when native can take them;
        // NativeLinks returns false without navigating when it can't.
        if (kind == SafeLinks.Kind.Web && SafeLinks.isOurHost(SafeLinks.hostOf(url))) {
            // With no Router set, internal links skip native routing and open in the browser.
            router?.let { r ->
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    // A caller can sit off-main: hop onto the main thread before
                    // the navigation mutates Router state.
                    Handler(Looper.getMainLooper()).post {
                        if (!NativeLinks.route(ctx, r, url)) BrowserActivity.launch(ctx, url)
                    }
                    // The posted block does its own browser fallback, so returning here avoids
                    // launching twice.
                    return
                }
                // On the main thread, a false result falls through to the browser launch below.
                if (NativeLinks.route(ctx, r, url)) return
            }
        }
        if (kind == SafeLinks.Kind.Blocked) {
            Toast.makeText(ctx, "This link can't be opened", Toast.LENGTH_SHORT).show()
            return
        }
        BrowserActivity.launch(ctx, url)
    }
}
