/*
 * Shows a full-screen WebView under a top bar for the router's active web pane URL and carries the
 * router's session into pages on the portal.example host over https. With a session token, a
 * script writes the user id, token and phone number as JSON into localStorage on each portal page,
 * and a session cookie is set before the first load. Blob, data, about and portal https links load
 * in place. Other http, https, mailto and tel links go to LinkRouter, and the rest are blocked.
 */
package com.telriRen.gov.np.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.browser.LinkRouter
import com.telriRen.gov.np.core.AppLanguage
import com.telriRen.gov.np.core.LangSync
import com.telriRen.gov.np.ui.components.GlobalTopBar
import com.telriRen.gov.np.ui.theme.Tokens
import org.json.JSONObject

@Composable
fun WebPaneScreen(router: Router) {
    Column(
        Modifier.fillMaxSize().background(Tokens.bgScreen),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        GlobalTopBar(title = router.activeWebPaneTitle, onBack = { router.go(router.webPaneReturn) })

        // An empty string means there is no token, and every injection check below tests
        // isNotEmpty. The script repeats the https and host check inside the page.
        // JSONObject.quote turns the JSON text into a JavaScript string literal, so quotes in the
        // values cannot break the script.
        val session = if (router.sessionToken.isNotEmpty()) {
            val obj = JSONObject().apply {
                put("userId", router.userId)
                put("sessionToken", router.sessionToken)
                put("phoneNumber", router.phoneNumber)
            }
            "(function(){try{var h=location.hostname;if(location.protocol!=='https:')return;if(h!=='portal.example'&&!/\\.portal\\.example$/.test(h))return;localStorage.setItem('diginpl.session',${JSONObject.quote(obj.toString())});}catch(e){}})();"
        } else ""

        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.mediaPlaybackRequiresUserGesture = false
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.userAgentString = settings.userAgentString + " DigiNPL/Android"

                    webViewClient = object : WebViewClient() {
                        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                            super.onPageStarted(view, url, favicon)
                            // The same script runs again in onPageFinished, so the value is
                            // written on both callbacks for every portal page.
                            if (session.isNotEmpty() && isOurHttpsUrl(url) && view != null) view.evaluateJavascript(session, null)
                        }
                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            if (session.isNotEmpty() && isOurHttpsUrl(url) && view != null) view.evaluateJavascript(session, null)
                        }
                        override fun shouldOverrideUrlLoading(view: WebView?, req: WebResourceRequest?): Boolean {
                            // A null request returns true, which cancels the navigation.
                            val u = req?.url ?: return true
                            val scheme = (u.scheme ?: "").lowercase()
                            if (scheme == "blob" || scheme == "data" || scheme == "about") return false
                            // Returning false lets the WebView load the URL itself.
                            if (isOurHttpsUrl(u.toString())) return false
                            // External scheme → LinkRouter
                            if (scheme in setOf("https", "http", "mailto", "tel")) {
                                view?.context?.let { LinkRouter.open(it, u.toString()) }
                            }
                            // True is also returned for schemes outside the list, such as intent
                            // or ftp, so those are dropped without opening anything.
                            return true
                        }
                    }

                    // Inject auth cookie for our origin
                    if (router.sessionToken.isNotEmpty() && isOurHttpsUrl(router.activeWebPaneUrl)) {
                        // The cookie is set only when the starting URL passes isOurHttpsUrl.
                        // runCatching drops any CookieManager failure, so the page still loads,
                        // just without the cookie.
                        runCatching {
                            val mgr = CookieManager.getInstance()
                            mgr.setAcceptCookie(true)
                            val cookie = "nep_session=${router.sessionToken}; Path=/; Secure; HttpOnly; SameSite=Lax"
                            mgr.setCookie("https://portal.example", cookie)
                            mgr.flush()
                        }
                    }

                    LangSync.applyCookie(AppLanguage.lang)
                    loadUrl(router.activeWebPaneUrl)
                }
            },
            update = { wv ->
                val cur = AppLanguage.lang
                if (wv.tag != null && wv.tag != cur) wv.reload()
                wv.tag = cur
            },
            onRelease = { wv ->
                wv.stopLoading()
                wv.destroy()
            },
        )
    }
}

private fun isOurHttpsUrl(raw: String?): Boolean {
    if (raw == null) return false
    val u = runCatching { Uri.parse(raw) }.getOrNull() ?: return false
    if (u.scheme?.lowercase() != "https") return false
    val host = u.host?.lowercase() ?: return false
    return host == "portal.example" || host.endsWith(".portal.example")
}
