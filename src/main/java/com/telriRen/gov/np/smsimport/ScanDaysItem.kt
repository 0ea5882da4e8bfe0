/*
 * Lets the user pick a number of days and runs SmsImport.scan over that span in the given
 * coroutine scope. Two shared MutableState values link the steps: the scanning flag gates new
 * scans and shows the progress bar, and the message holds the outcome text shown underneath.
 */
package com.telriRen.gov.np.smsimport

import android.content.Context

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Days picker that starts an SMS scan, with its progress bar and result message.
internal class ScanDaysItem(
    private val p: PaperColors,
    private val st: SmsImportState,
    private val scope: CoroutineScope,
    private val scanningDelegate: MutableState<Boolean>,
    private val scanMsgDelegate: MutableState<String?>,
    private val ctx: Context,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        DaysPicker(p, st.scanDays) { d ->
            if (!scanningDelegate.value) {
                // Setting the flag before launching means any further pick is ignored until this
                // scan ends.
                scanningDelegate.value = true
                // Clears the last result so a stale message doesn't sit beside a new scan.
                scanMsgDelegate.value = null
                scope.launch {
                    // Any thrown error becomes null here, which selects the permission message
                    // below.
                    val res = runCatching { SmsImport.scan(ctx, d) }.getOrNull()
                    scanningDelegate.value = false
                    // A result destructures as (total, fresh); scanning 40 messages with 3 new
                    // shows "40 bank messages checked · 3 new to review".
                    scanMsgDelegate.value =
                        res?.let { (total, fresh) ->
                            nl(
                                "$total bank messages checked · $fresh new to review",
                                "$total बैंक सन्देश हेरियो · $fresh नयाँ",
                            )
                        } ?: nl("Couldn't read SMS. Check the permission.", "SMS पढ्न सकिएन। अनुमति जाँच्नुहोस्।")
                }
            }
        }
        if (scanningDelegate.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp), color = p.green)
        }
        scanMsgDelegate.value?.let { Text(it, color = p.ink2, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp)) }
    }
}
