package com.telriRen.gov.np

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File

/** Test helper that plays the phone's screen: read its texts, tap a text, type, back, screenshot. */
typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Every text on screen, top to bottom. */
fun AppRule.texts(): List<String> {
    waitForIdle()
    val out = mutableListOf<String>()
    fun walk(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text.replace('\n', ' ') }
        n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
        n.children.forEach(::walk)
    }
    walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return out
}

/** Tap the first node showing [text]. */
fun AppRule.tap(text: String) {
    onAllNodes(hasText(text, substring = true), useUnmergedTree = true).onFirst().performClick(); waitForIdle()
}

/** Type [value] into the field labelled or holding [field] (the first field when [field] is blank). */
fun AppRule.type(field: String, value: String) {
    val m = if (field.isBlank()) hasSetTextAction() else hasSetTextAction() and hasText(field, substring = true)
    onAllNodes(m).onFirst().performTextReplacement(value); waitForIdle()
}

fun AppRule.back() { activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; waitForIdle() }

/** Save what the screen shows as a PNG. */
fun AppRule.screenshot(file: File) {
    waitForIdle()
    var bmp: Bitmap? = null
    activityRule.scenario.onActivity { a ->
        val v = a.window.decorView
        bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            .also { v.draw(android.graphics.Canvas(it)) }
    }
    file.absoluteFile.parentFile?.mkdirs()
    file.outputStream().use { bmp!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

private fun androidx.compose.ui.test.SemanticsNodeInteractionCollection.onFirst() = get(0)
