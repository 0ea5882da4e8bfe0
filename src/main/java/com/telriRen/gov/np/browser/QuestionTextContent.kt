package com.telriRen.gov.np.browser

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The question text of an [ExternalAsk] prompt. */
internal class QuestionTextContent(private val ask: ExternalAsk) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Shows ask.question as given, with default text style and colour.
        Text(ask.question)
    }
}
