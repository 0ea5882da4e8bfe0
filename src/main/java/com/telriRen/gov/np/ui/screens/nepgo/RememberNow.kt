package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay

/** Reactive wall clock, refreshed every [periodMs], so countdowns tick. */
@Composable
fun rememberNow(periodMs: Long = 1000L): Long {
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The loop writes the time first and then sleeps, so the value is fresh straight away. Keying
    // on periodMs restarts the loop when the period changes. The loop is cancelled when the caller
    // leaves composition.
    LaunchedEffect(periodMs) { while (true) { now.longValue = System.currentTimeMillis(); delay(periodMs) } }
    return now.longValue
}
