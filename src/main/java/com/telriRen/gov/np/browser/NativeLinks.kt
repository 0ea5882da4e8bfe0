package com.telriRen.gov.np.browser

import android.content.Context
import android.net.Uri
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.meet.MeetingKeyStore
import com.telriRen.gov.np.ui.screens.jhalak.JRoute
import com.telriRen.gov.np.ui.screens.jhalak.JhalakNav

/**
 * Site-URL → native-screen mapping.
 *
 * [route] returns false (and the caller falls back to the in-app browser) when no
 * user is signed in, a sign-in-stack screen is showing, the URL can't be parsed or
 * its host isn't ours. Otherwise it navigates and returns true.
 *
 * Destination forms (an optional `/appv1` or `/next` prefix is stripped first):
 *   workspace[/<id>]                                        → Workspace
 *   chat/bot.digibot | chat/digibot                         → DigiBot pane
 *   forms                                                   → Forms web pane
 *   meeting/<room>[#<fragment>]                             → Meeting + fragment key capture
 *   jhalak[/v/<id> | /live/<id> | /clips?start=<id>]        → Jhalak
 *   n/<digits>                                              → DigiNumber add
 *   notes[/<uuid>]                                          → Notes
 *   office | documents | docs, or a `/v2/docs`/`/office` fragment → Documents
 *   (bare home, no fragment)                                → Home
 *   anything else                                           → web pane titled by [titleFor]
 */
object NativeLinks {
    // Sign-in stack screens; links are never routed natively while one is showing.
    private val LOCKED = setOf(
        Screen.Welcome, Screen.Otp, Screen.Profile, Screen.Passphrase, Screen.Unlock,
    )
    /**
     * 1–64 letters, digits, underscore or hyphen. This excludes "/", "." and "..".
     */
    private val SAFE_ID = Regex("^[A-Za-z0-9_-]{1,64}$")

    fun route(ctx: Context, router: Router, url: String): Boolean {
        // Fail-closed: no session or a sign-in-stack screen → don't go native.
        if (router.userId.isEmpty() || router.screen in LOCKED) return false
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        // Checked again here because route() is public and can be called without LinkRouter.
        if (!SafeLinks.isOurHost(uri.host)) return false
        val segs = (uri.pathSegments ?: emptyList<String>()).toMutableList()
        // Strip a leading `/next` or `/appv1` prefix.
        if (segs.firstOrNull() == "next" || segs.firstOrNull() == "appv1") segs.removeAt(0)
        // Empty when the path has no segments, which only the home branch below relies on.
        val first = segs.firstOrNull().orEmpty()
        when {
            // An invalid id opens Workspace with no id instead of refusing.
            first == "workspace" -> router.openWorkspace(segs.getOrNull(1)?.takeIf { SAFE_ID.matches(it) })
            first == "chat" && (segs.getOrNull(1) == "bot.digibot" || segs.getOrNull(1) == "digibot") ->
                router.openDigiBot()
            first == "forms" -> router.openWebPane(url, "Forms")
            // An invalid room name skips this branch and falls through to the later ones.
            first == "meeting" && segs.size >= 2 && SAFE_ID.matches(segs[1]) -> {
                // The meeting key rides in the link's fragment; capture it before opening the room.
                MeetingKeyStore.captureFromFragment(ctx, segs[1], uri.fragment)
                router.openMeeting(segs[1])
            }
            first == "jhalak" -> {
                // The id is the third segment, so "/jhalak/v/abc" gives "abc".
                val id = segs.getOrNull(2)?.takeIf { SAFE_ID.matches(it) }
                val start = uri.getQueryParameter("start")?.takeIf { SAFE_ID.matches(it) }
                when {
                    segs.getOrNull(1) == "v" && id != null -> JhalakNav.reset(JRoute.Watch(id))
                    segs.getOrNull(1) == "live" && id != null -> JhalakNav.reset(JRoute.Live(id))
                    // A missing or invalid ?start= gives Clips(null).
                    segs.getOrNull(1) == "clips" -> JhalakNav.reset(JRoute.Clips(start))
                    else -> JhalakNav.reset()
                }
                // JhalakNav is reset before navigating so the screen opens on the new route.
                router.go(Screen.Jhalak)
            }
            // Only 1–12 ASCII digits are accepted.
            first == "n" && segs.size >= 2 && Regex("^[0-9]{1,12}$").matches(segs[1]) ->
                router.openDigiNumberAdd(segs[1])
            first == "notes" -> {
                val note = segs.getOrNull(1)
                // Only the length is checked; 36 is the canonical UUID text length.
                router.openNotes(note?.takeIf { it.length == 36 }) // note id UUID → open it; else the list
            }
            first == "office" || first == "documents" || first == "docs" -> router.openDocuments()
            // Document routes can also arrive as a fragment route.
            uri.fragment.orEmpty().let { it.startsWith("/v2/docs") || it.startsWith("/office") } ->
                router.openDocuments()
            // "/#/other" has no segments but has a fragment, so it opens a web pane titled
            // "DigiNepal".
            segs.isEmpty() && uri.fragment.isNullOrEmpty() -> router.go(Screen.Home)
            else -> router.openWebPane(url, titleFor(first))
        }
        // Every branch above navigates, so reaching here always means handled.
        return true
    }

    /** Pane title for a site route's first path segment. */
    private fun titleFor(first: String) = when (first) {
        "handles" -> "Handles"
        "news", "posts" -> "News"
        "books" -> "Books"
        "people" -> "People"
        "places" -> "Places"
        "updates" -> "Updates"
        else -> "DigiNepal"
    }
}
