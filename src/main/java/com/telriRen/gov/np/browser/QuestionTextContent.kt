package com.telriRen.gov.np.browser

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The question text of an [ExternalAsk] prompt. */
@Composable
internal fun QuestionTextContent(ask: ExternalAsk) {
    // Shows ask.question as given, with default text style and colour.
    Text(ask.question)
}
