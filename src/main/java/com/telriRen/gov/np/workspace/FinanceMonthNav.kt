/*
 * Binds MonthNav to a month state: it shows month.value and writes each chosen value back.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun financeMonthNav(month: MutableState<String>) =
    MonthNav(month.value) { v -> month.value = v }
