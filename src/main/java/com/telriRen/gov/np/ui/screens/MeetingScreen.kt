package com.telriRen.gov.np.ui.screens

import android.content.Context
import android.content.pm.PackageManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.AppLanguage
import com.telriRen.gov.np.core.LangSync
import com.telriRen.gov.np.meet.MeetingKeyStore

@Composable
fun MeetingScreen(router: Router) {
    val code = router.activeMeetingCode
    val context = LocalContext.current

    // Request camera + mic once as soon as the screen mounts; only the
    // permissions not yet granted are asked for.
    val launcher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { }
    LaunchedEffect(Unit) {
        val needed = listOf(
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.RECORD_AUDIO,
        ).filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
        // When both permissions are already granted, no dialog is shown; the result is ignored
        // either way.
        if (needed.isNotEmpty()) launcher.launch(needed)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // An empty code means no meeting is active, so no WebView or key lookup happens.
        if (code.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(120.dp))
                Text("No meeting selected", color = Color.White.copy(alpha = 0.7f))
                Spacer(Modifier.height(12.dp))
                Button(onClick = { router.go(Screen.Home) }) { Text("Back to Home") }
            }
            // Returning here keeps the key lookup and WebView below from running with an empty
            // code.
            return@Box
        }

        // Encrypted meeting: if a key was stored for this code, show the
        // Compose-hosted encrypted pane. A meeting the key store knows is
        // encrypted but for which no key was kept must never fall through
        // to the web meeting, so it gets MissingMeetingKeyPane instead.
        // Otherwise the WebView hosts the whole meeting page.
        val encKey = remember(code) { MeetingKeyStore.get(context, code) }
        // A stored key takes precedence over the encryptedWithoutKey check.
        if (encKey != null) {
            EncryptedMeetingPane(router = router, code = code, keyFragment = encKey)
        } else if (MeetingKeyStore.encryptedWithoutKey.contains(code)) {
            MissingMeetingKeyPane(router = router)
        } else {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                WebView(ctx).apply {
                    layoutParams = android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    )
                    // Background black while the web page paints, so users
                    // never see a flash of white during the page load.
                    setBackgroundColor(android.graphics.Color.BLACK)
                    with(settings) {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        // Lets meeting audio and video start without the user tapping the page
                        // first.
                        mediaPlaybackRequiresUserGesture = false
                        cacheMode = WebSettings.LOAD_DEFAULT
                        // Tighten: disable file:// + content:// reads from inside
                        // the WebView.
                        allowFileAccess = false
                        allowContentAccess = false
                        // Block mixed content (https page loading http resources).
                        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        // Let the web know it's running in the native shell.
                        userAgentString = "$userAgentString DigiNPL/Android"
                    }
                    // Grant camera/mic requests ONLY for our own meeting
                    // host; any other origin gets denied.
                    webChromeClient = object : WebChromeClient() {
                        override fun onPermissionRequest(request: PermissionRequest) {
                            val origin = request.origin
                            val host = origin?.host
                            // An origin without a host is denied too, since isTrustedHost rejects
                            // null.
                            if (host != null && isTrustedHost(host)) {
                                // Every resource the trusted page asks for is granted, not only
                                // camera and mic.
                                request.grant(request.resources)
                            } else {
                                request.deny()
                            }
                        }
                    }
                    // Block any navigation attempt away from the meeting page
                    // to anything but a trusted https host.
                    webViewClient = object : WebViewClient() {
                        @Suppress("OVERRIDE_DEPRECATION")
                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            request: WebResourceRequest?,
                        ): Boolean {
                            // With no request URL there is nothing to check, so the load is
                            // blocked rather than let through.
                            val uri = request?.url ?: return true
                            // A URL with no scheme becomes "", which fails the https test below
                            // and is blocked.
                            val scheme = uri.scheme ?: ""
                            // Allow blob:/data:/about: URLs the web client uses
                            // internally.
                            if (scheme == "blob" || scheme == "data" || scheme == "about") return false
                            // Block anything that isn't https:// on a trusted host —
                            // doesn't let the WebView degrade into http fallback.
                            if (scheme != "https" || !isTrustedHost(uri.host)) return true
                            // Returning false lets the WebView load the trusted https URL itself.
                            return false
                        }
                    }
                    // Load the SPA's meeting route for this code.
                    val deepLink = "https://meetapp.example/appv1/?web=1#/meeting/$code"
                    // Pass the active app language to the web page via cookie.
                    LangSync.applyCookie(AppLanguage.lang)
                    // This runs in the factory, so the page loads once per WebView; later changes
                    // to the code do not reload it.
                    loadUrl(deepLink)
                }
            },
            update = { /* one-shot load — SPA navigates internally */ },
            onRelease = { webView ->
                webView.stopLoading()
                webView.destroy()
            },
        )
        }
    }
}

internal fun isTrustedHost(host: String?): Boolean {
    // A null or empty host is never trusted, so callers can pass uri.host or origin.host
    // unchecked.
    if (host.isNullOrEmpty()) return false
    // The leading dot means only real subdomains match: "a.meetapp.example" passes, while
    // "evilmeetapp.example" fails even though it ends in the same text.
    return host == "meetapp.example" || host.endsWith(".meetapp.example")
}
