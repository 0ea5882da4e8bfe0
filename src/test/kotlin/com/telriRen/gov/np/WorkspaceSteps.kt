package com.telriRen.gov.np

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import com.telriRen.gov.np.core.Api
import kotlinx.coroutines.runBlocking

/** Steps the workspace tests (add-on blocks, Lending) share: act as another phone of a user, scroll a loading list. */

/** Runs [block] as the user holding [token], as that user's own phone would (before this phone's app starts). */
fun <T> asUser(token: String, block: suspend () -> T): T {
    val was = Api.sessionToken
    Api.sessionToken = token
    try { return runBlocking { block() } } finally { Api.sessionToken = was }
}

/** Scroll the screen's list until a text containing [text] is on screen (lists load on another thread); with pressOnly, a step a frame. */
fun App.scrollTo(text: String) = compose.waitUntil(30_000) {
    val list = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
    if (!pressOnly) runCatching { list.performScrollToNode(hasText(text, substring = true)) }.isSuccess
    else runCatching { compose.onAllNodes(hasText(text, substring = true))[0].assertIsDisplayed() }.isSuccess ||
        runCatching { list.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 150f) } }.let { false }
}
