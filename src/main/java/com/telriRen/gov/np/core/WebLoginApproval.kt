/*
 * WebLoginApproval holds at most one pending web sign-in Payload in a StateFlow that request()
 * sets and dismiss() clears. WebLoginApprovalSheet takes such a payload, a base URL and a bearer
 * token, and each button hands them to postDecision, which POSTs on a background thread and
 * reports back on the main dispatcher. The sheet keeps busy, status and done as local Compose
 * state. A failure leaves the buttons in place with a red message, while success swaps them for a
 * status line and a Done button that calls onDismiss. shortUa trims the user agent for the details
 * tile.
 */
package com.telriRen.gov.np.core

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Holds the pending web login request awaiting the user's approval, or null
 * when there is none.
 */
object WebLoginApproval {
    /**
     * requestId becomes the last path segment of the approve/deny URL. ip and ua are only
     * displayed, with ua passed through shortUa.
     */
    data class Payload(
        val requestId: String,
        val ip: String,
        val ua: String
    )

    /**
     * Outside code sees only the read-only current, so the value changes only through request and
     * dismiss.
     */
    private val _current = MutableStateFlow<Payload?>(null)
    val current: StateFlow<Payload?> = _current

    /**
     * A new request replaces any payload still pending, and StateFlow emits nothing when an equal
     * Payload is set again.
     */
    fun request(p: Payload) { _current.value = p }
    fun dismiss() { _current.value = null }
}

/**
 * M3 bottom sheet asking the user to approve or deny a web sign-in. Caller
 * passes the API base URL, the current bearer access token, the resolved
 * [payload], and a dismiss handler. The sheet drives its own POST and shows
 * a Done button once the decision has been accepted.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WebLoginApprovalSheet(
    apiBaseUrl: String,
    bearer: String,
    payload: WebLoginApproval.Payload,
    onDismiss: () -> Unit,
) {
    // Opens the sheet at full height instead of stopping at the half-expanded state.
    val sheetState = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // True from a click until postDecision's callback runs; both buttons are disabled meanwhile,
    // so only one POST is in flight per sheet.
    var busy by remember { mutableStateOf(false) }
    // Before done it holds an error message shown in red; after done it holds "Approved" or
    // "Denied". Null means nothing to show.
    var status by remember { mutableStateOf<String?>(null) }
    // Set only on a successful response; it hides the Deny/Approve row and shows the Done button.
    var done by remember { mutableStateOf(false) }

    // Swiping down or tapping the scrim goes straight to the caller's onDismiss, whether or not a
    // decision was sent.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(78.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF008066).copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Lock,
                    contentDescription = null,
                    tint = Color(0xFF008066),
                    modifier = Modifier.size(36.dp),
                )
            }
            Spacer(Modifier.height(14.dp))
            Text(
                "Sign in on the web?",
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                color = com.telriRen.gov.np.ui.theme.Tokens.text,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "Someone entered your phone number on portal.example.",
                fontSize = 13.sp,
                color = com.telriRen.gov.np.ui.theme.Tokens.text2,
            )
            Spacer(Modifier.height(20.dp))

            // Request details — IP + shortened UA.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(com.telriRen.gov.np.ui.theme.Tokens.bgTile)
                    .padding(14.dp),
            ) {
                Row {
                    Text(
                        "From IP",
                        color = com.telriRen.gov.np.ui.theme.Tokens.text2,
                        fontSize = 12.sp,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        payload.ip,
                        color = com.telriRen.gov.np.ui.theme.Tokens.text,
                        fontSize = 12.sp,
                    )
                }
                Spacer(Modifier.height(6.dp))
                Row {
                    Text(
                        "Browser",
                        color = com.telriRen.gov.np.ui.theme.Tokens.text2,
                        fontSize = 12.sp,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        shortUa(payload.ua),
                        color = com.telriRen.gov.np.ui.theme.Tokens.text,
                        fontSize = 12.sp,
                    )
                }
            }
            Spacer(Modifier.height(20.dp))

            // After a successful Approve, status is "Approved" and done is true, so this line
            // reads "Approved".
            if (done) {
                Text(
                    status ?: "Done",
                    color = com.telriRen.gov.np.ui.theme.Tokens.text2,
                    fontSize = 13.sp,
                )
            } else {
                // Holds the text of the last failure, for example "HTTP 403", until either button
                // is pressed again and clears it.
                status?.let {
                    Text(
                        it,
                        color = androidx.compose.ui.graphics.Color(0xFFB91C1C),
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The callback runs on the main thread, so it can write the sheet's Compose
                    // state directly.
                    OutlinedButton(
                        onClick = {
                            busy = true; status = null
                            postDecision(apiBaseUrl, bearer, payload.requestId, false) { ok, msg ->
                                busy = false
                                if (ok) {
                                    status = "Denied"
                                    done = true
                                } else {
                                    status = msg ?: "Deny failed"
                                }
                            }
                        },
                        enabled = !busy,
                        modifier = Modifier.weight(1f),
                    ) { Text("Deny") }
                    // Same flow as Deny, but with approve = true and a success status of
                    // "Approved".
                    Button(
                        onClick = {
                            busy = true; status = null
                            postDecision(apiBaseUrl, bearer, payload.requestId, true) { ok, msg ->
                                busy = false
                                if (ok) {
                                    status = "Approved"
                                    done = true
                                } else {
                                    status = msg ?: "Approve failed"
                                }
                            }
                        },
                        enabled = !busy,
                        modifier = Modifier.weight(1f),
                        colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF008066),
                        ),
                    ) { Text("Approve") }
                }
            }
            Spacer(Modifier.height(24.dp))

            // Done calls only onDismiss; clearing WebLoginApproval.current is left to that
            // handler.
            if (done) {
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Done") }
                Spacer(Modifier.height(8.dp))
            }

            Text(
                "If you didn't request this, tap Deny.",
                color = com.telriRen.gov.np.ui.theme.Tokens.text2,
                fontSize = 11.sp,
            )
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** Shorten a long UA for display. */
private fun shortUa(ua: String): String {
    // A UA of 40 characters or fewer is returned unchanged.
    if (ua.length <= 40) return ua
    // Keep the first space-delimited token when it is 8..40 chars long,
    // otherwise cut at 40 chars and add an ellipsis.
    val cut = ua.indexOf(' ')
    // For "Mozilla/5.0 (Windows NT 10.0; Win64; x64) …" the first space is at index 11, which is
    // in 8..40, so the result is "Mozilla/5.0". With no space, indexOf gives -1, so the result is
    // the first 40 characters plus "…", 41 in all.
    return if (cut in 8..40) ua.substring(0, cut) else ua.take(40) + "…"
}

/** Single HTTP client — pinned via the same [Api.PINNER] as the rest of the
 *  app. */
private val http: OkHttpClient = OkHttpClient.Builder()
    .certificatePinner(Api.PINNER)
    .build()

/**
 * Runs the request synchronously on a new thread and calls onDone once: (true, null) for a 2xx
 * status, (false, "HTTP <code>") for any other status, and (false, message) when execute throws.
 */
private fun postDecision(
    baseUrl: String,
    bearer: String,
    requestId: String,
    approve: Boolean,
    onDone: (ok: Boolean, errMsg: String?) -> Unit,
) {
    val verb = if (approve) "approve" else "deny"
    // With approve true and requestId "r1", the URL is "<baseUrl>/v1/auth/web-login/approve/r1".
    // baseUrl needs no trailing slash, because the path adds its own.
    val url = "$baseUrl/v1/auth/web-login/$verb/$requestId"
    // The body is empty and the decision travels only in the URL verb.
    val req = Request.Builder()
        .url(url)
        .header("Authorization", "Bearer $bearer")
        .post("".toRequestBody("application/json".toMediaType()))
        .build()
    // Run off-main; emit result through `MainScope().launch`.
    Thread {
        // IOExceptions from execute, including a certificate pin mismatch, end up in the catch
        // below.
        try {
            // use closes the response and releases its connection. Only the status code is
            // inspected, and the body is never read.
            http.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    // MainScope runs on Dispatchers.Main, so onDone reaches the UI thread where
                    // the sheet's state lives.
                    MainScope().launch { onDone(true, null) }
                } else {
                    MainScope().launch { onDone(false, "HTTP ${resp.code}") }
                }
            }
        } catch (e: Exception) {
            MainScope().launch { onDone(false, e.message ?: "network error") }
        }
    }.start()
}
