/*
 * Checks that the document editor catches a version conflict. A blank document is opened in the
 * workspace, then its server copy is renamed directly through WorkspaceApi, using the same version
 * the editor holds. The editor's next save carries an outdated version, so the test expects an
 * "Updated" notice and the server's title shown in place of the typed one.
 */
package com.telriRen.gov.np

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToNode
import com.telriRen.gov.np.workspace.WorkspaceApi
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The doc editor's version check, in a process of its own: a save over a newer copy shows that copy. */
@RunWith(RobolectricTestRunner::class)
class DocConflictTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun aSaveOverAChangeMadeOnAnotherPhoneShowsTheLatestCopy() {
        app.storeSession("+9779816000007")
        app.start()
        app.scenario.onActivity { it.router.openWorkspace() }
        app.waitFor("Monthly budget")
        // The template row scrolls sideways, so it is found by its horizontal scroll range and
        // scrolled until "Blank" is composed.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)).performScrollToNode(hasText("Blank"))
        app.tap("Blank")
        app.waitFor("Add a block")
        // Another phone of this account renames the page first.
        runBlocking {
            // Reads the live version so the update is accepted, which leaves the editor's copy one
            // version behind.
            val d = WorkspaceApi.getDoc(app.router.activeWorkspaceDocId!!)
            WorkspaceApi.updateDoc(d.id, "Renamed elsewhere", emptyList(), emptyList(), d.version)
        }
        app.type("", "Trip to Pokhara")
        // Advancing the main looper by a second lets the editor's save delay pass, so the stale
        // save is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        app.waitFor("Updated")
        app.waitFor("[Renamed elsewhere]")
    }
}
