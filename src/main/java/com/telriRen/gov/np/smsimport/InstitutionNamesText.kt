/*
 * Renders every institution name from SmsImport.table(ctx) as one small Text line.
 */
package com.telriRen.gov.np.smsimport

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.ui.theme.PaperColors

// Lists the names of all recognised institutions on one line.
internal class InstitutionNamesText(
    private val ctx: Context,
    private val p: PaperColors,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Names join with a spaced middle dot: A and B show as "A · B", and an empty list gives
        // empty text.
        Text(
            SmsImport.table(ctx).institutions.joinToString(" · ") { it.name },
            color = p.ink2,
            fontSize = 13.sp,
        )
    }
}
