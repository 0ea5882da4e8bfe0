/*
 * Shows the rupee prefix in Devanagari when ws.nepali is true, otherwise in Latin.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun editEntryCurrencyPrefix(ws: WsCtx) = Text(if (ws.nepali) "रु " else "Rs ")
