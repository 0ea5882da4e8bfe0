/*
 * Drives the My DigiNumber screen through the UI under the main-thread compose rule and checks
 * each result against the shared PeopleState maps. Each test signs in its own phone through
 * openDigiNumber. That helper stores a session, lets the caller seed backend data for the new user
 * id, starts the app and waits for the screen's choices. The test then taps through the screen and
 * polls PeopleState (offered, numbers, lookup) or the activity's next started intent until the
 * choice is reflected.
 */
package com.telriRen.gov.np

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performSemanticsAction
import android.provider.ContactsContract
import backend.PeopleState
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.robolectric.Shadows
import com.telriRen.gov.np.core.DigiNumber
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * My DigiNumber: change it to one of the numbers offered; choose who can find me by it; save my contact card.
 * On the main-thread rule: the change dialog's offered numbers, loaded on the network thread, sometimes never showed.
 */
@RunWith(RobolectricTestRunner::class)
class DigiNumberTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    /**
     * Closing runs inside runCatching, so an error while closing doesn't replace the test's own
     * result.
     */
    @After fun closeTheApp() { runCatching { app.scenario.close() } }

    @Test fun changeMyDigiNumber() {
        val me = openDigiNumber("+9779828000010")
        app.tap("Change number")
        // The offered numbers arrive from the backend only after the dialog opens, so this polls
        // until this user has at least one. The first of them, formatted as the UI shows it, is
        // the one picked next.
        compose.waitUntil(30_000) { app.texts(); !PeopleState.offered[me].isNullOrEmpty() }
        val picked = DigiNumber.format(PeopleState.offered.getValue(me).first())
        app.waitFor(picked)
        app.tap(picked)
        app.tap("Continue")
        app.waitFor("You can change it only once.")
        // "Change number" labels both the screen's button and the dialog's confirm button, so the
        // ancestor matcher picks the one inside the dialog.
        compose.onNode(hasText("Change number") and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
        app.waitFor("Your number is now $picked.")
        // The backend keeps the number as bare digits, so every non-digit is stripped from the
        // formatted text before comparing.
        assertEquals(picked.filter { it.isDigit() }, PeopleState.numbers[me])
    }

    @Test fun letNoOneFindMeByMyDigiNumber() {
        val me = openDigiNumber("+9779828000011")
        app.waitFor(DigiNumber.format(PeopleState.numbers.getValue(me)))   // my number shows
        app.tap("No one")
        // Passes once the backend records this user's lookup setting as "nobody".
        compose.waitUntil(30_000) { app.texts(); PeopleState.lookup[me] == "nobody" }
    }

    @Test fun saveMyContactCard() {
        val me = openDigiNumber("+9779828000012") { id ->
            app.backend.users[id] = buildJsonObject { put("user_id", id); put("display_name", "Asha Tamang"); put("title", "Ward Officer"); put("ministry", "Ministry of Home Affairs") }
        }
        app.tap("Save my contact card")
        // Polls until the activity has started another one. Peek leaves that intent queued, so the
        // next block can take it and inspect it.
        compose.waitUntil(30_000) { app.texts(); var started = false; app.scenario.onActivity { started = Shadows.shadowOf(it).peekNextStartedActivity() != null }; started }
        app.scenario.onActivity { a ->
            val form = Shadows.shadowOf(a).nextStartedActivity
            assertEquals(ContactsContract.Intents.Insert.ACTION, form.action)
            assertEquals("Asha Tamang", form.getStringExtra(ContactsContract.Intents.Insert.NAME))
            assertEquals("Ministry of Home Affairs", form.getStringExtra(ContactsContract.Intents.Insert.COMPANY))
            // The phone extra may carry formatting, so only its digits are compared with the
            // stored number.
            assertEquals(PeopleState.numbers[me], form.getStringExtra(ContactsContract.Intents.Insert.PHONE)?.filter { it.isDigit() })
        }
    }

    /** Signs in as [phone] and opens My DigiNumber once its choices show; returns my user id. */
    private fun openDigiNumber(phone: String, prepare: (String) -> Unit = {}): String {
        val (me, _) = app.storeSession(phone)
        // prepare runs after the session exists but before the app starts, so any backend data it
        // seeds for the new user id is there on the first load.
        prepare(me)
        app.start()
        app.scenario.onActivity { it.router.openDigiNumber() }
        // The long wait covers the screen's first load; once "No one" shows, "Change number" is
        // expected promptly.
        app.waitFor("No one", 60_000)
        app.waitFor("Change number")
        return me
    }
}
