/*
 * Drives the Settings screen as a signed-in user on a tall Robolectric screen. Picking Dark saves
 * the theme preference, Help & support starts BrowserActivity with a url extra, and the Nepali
 * option switches the UI language and saves "ne". The @After hook resets language and theme
 * through the activity.
 */
package com.telriRen.gov.np

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToNode
import com.telriRen.gov.np.browser.BrowserActivity
import com.telriRen.gov.np.core.AppLanguage
import com.telriRen.gov.np.ui.theme.ThemeMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Settings' Theme, Language and Help & support rows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class SettingsAppearanceTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @After fun closeTheApp() {
        // The test leaves "ne" and "dark" saved, and without this reset later tests could start
        // with that language and theme.
        app.scenario.onActivity { AppLanguage.set(it, "en"); ThemeMode.set(it, "system") }
        // runCatching keeps a failure while closing the scenario from failing a test whose
        // assertions already passed.
        runCatching { app.scenario.close() }
    }

    @Test fun pickTheThemeAndLanguageAndOpenHelp() {
        app.storeSession("+9779828000021")
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Settings) }
        // Exactly one scrollable node means the Settings list is composed, and onNode below needs
        // a single match.
        compose.waitUntil(60_000) { compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().size == 1 }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Dark"))
        app.tap("Dark")
        compose.waitUntil(10_000) { ThemeMode.pref == "dark" }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Help & support"))
        app.tap("Help & support")
        var started: android.content.Intent? = null
        // nextStartedActivity hands out each started intent once, so started keeps the first
        // non-null result instead of being overwritten by a later null poll.
        compose.waitUntil(10_000) { app.scenario.onActivity { started = started ?: shadowOf(it).nextStartedActivity }; started != null }
        assertEquals(BrowserActivity::class.java.name, started!!.component?.className)
        assertEquals("https://portal.example/support", started!!.getStringExtra("url"))
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("नेपाली"))
        app.tap("नेपाली")
        // Waiting for this Nepali text shows the screen has re-rendered in the new language before
        // the saved preference is checked.
        app.waitFor("सहयोग", 10_000)
        assertEquals("ne", AppLanguage.pref)
    }
}
