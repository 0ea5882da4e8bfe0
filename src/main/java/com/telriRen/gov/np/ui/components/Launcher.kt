/*
 * Loads the launcher catalogue from the launcher.json asset into a process-wide cache, dropping
 * entitled entries. Opening an app first records its id in the "recent" preference, which recent()
 * reads back. It then dispatches by id to a Router screen, the browser activity, or a web pane
 * built from the entry's web path. icon() turns an entry's material name into a Compose icon.
 */
package com.telriRen.gov.np.ui.components

import android.content.Context

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Assignment
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.DocumentScanner
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Newspaper
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SmartDisplay
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.ui.graphics.vector.ImageVector

import com.telriRen.gov.np.PeopleTab
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.browser.BrowserActivity

import org.json.JSONObject

/** Launcher catalogue: launcher.json, entitlement filtering, recents, icons. */
object Launcher {
    /**
     * Null until the first apps() call. After that it holds the result, including an empty list
     * from a failed read, so later calls reuse it without reparsing.
     */
    private var cache: List<LauncherApp>? = null

    fun apps(ctx: Context): List<LauncherApp> = cache ?: run {
        // Any failure, such as a missing asset, malformed JSON or an entry without "id", turns the
        // whole catalogue into an empty list.
        val v = runCatching {
            val raw = ctx.assets.open("launcher.json").bufferedReader().use { it.readText() }
            val arr = JSONObject(raw).getJSONArray("apps")
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Missing name or material fields become empty strings, web is null when its key
                // is absent or JSON null, and entitled and mobile_only default to false.
                LauncherApp(o.getString("id"), o.optString("en"), o.optString("ne"), o.optString("hi"),
                    o.optString("material"), if (o.isNull("web")) null else o.optString("web"),
                    o.optBoolean("entitled", false), o.optBoolean("mobile_only", false))
            }.filter { !it.entitled }   // hide entitled apps
        }.getOrDefault(emptyList())
        cache = v; v
    }

    /**
     * Stored as one comma-joined string with the newest first. An absent or empty value yields an
     * empty list.
     */
    fun recent(ctx: Context): List<String> =
        ctx.getSharedPreferences("launcher", 0).getString("recent", "")!!
            .split(",").filter { it.isNotBlank() }

    private fun remember(ctx: Context, id: String) {
        // Moves id to the front, drops its older copy and keeps six: with a,b,c,d,e,f, opening c
        // gives c,a,b,d,e,f and opening g gives g,a,b,c,d,e.
        val r = (listOf(id) + recent(ctx).filter { it != id }).take(6)
        ctx.getSharedPreferences("launcher", 0).edit().putString("recent", r.joinToString(",")).apply()
    }

    /**
     * Unknown or empty names fall back to the Apps icon.
     */
    fun icon(name: String): ImageVector = when (name) {
        "Newspaper" -> Icons.Outlined.Newspaper; "People" -> Icons.Outlined.People
        "Public" -> Icons.Outlined.Public; "Search" -> Icons.Outlined.Search
        "CalendarMonth" -> Icons.Outlined.CalendarMonth; "WbSunny" -> Icons.Outlined.WbSunny
        "Storefront" -> Icons.Outlined.Storefront; "Assignment" -> Icons.AutoMirrored.Outlined.Assignment
        "DocumentScanner" -> Icons.Outlined.DocumentScanner; "Campaign" -> Icons.Outlined.Campaign
        "Description" -> Icons.Outlined.Description; "Map" -> Icons.Outlined.Map
        "Mail" -> Icons.Outlined.Mail; "Forum" -> Icons.Outlined.Forum
        "DirectionsCar" -> Icons.Outlined.DirectionsCar; "Insights" -> Icons.Outlined.Insights
        "SwapHoriz" -> Icons.Outlined.SwapHoriz; "Dashboard" -> Icons.Outlined.Dashboard
        "Videocam" -> Icons.Outlined.Videocam; "SmartDisplay" -> Icons.Outlined.SmartDisplay
        "Settings" -> Icons.Outlined.Settings
        else -> Icons.Outlined.Apps
    }

    fun open(ctx: Context, router: Router, app: LauncherApp) {
        // Recorded before dispatch, so an entry with an unmatched id and no web path still lands
        // in recents even though nothing opens.
        remember(ctx, app.id)
        // The "today" branch saves the current screen as notesReturn before navigating, and
        // meetings and calendar both lead to the Calendar screen. Other ids open their web path,
        // appended to a fixed base, in a web pane titled with the localized label.
        when (app.id) {
            "chats" -> router.go(Screen.Home)
            "people" -> router.openPeople(PeopleTab.Find)
            "workspace" -> router.openWorkspace()
            "mail" -> router.openMail()
            "docs" -> router.openDocuments()
            "today" -> { router.notesReturn = router.screen; router.go(Screen.Today) }
            "jhalak" -> router.go(Screen.Jhalak)
            "meetings" -> router.go(Screen.Calendar)
            "calendar" -> router.go(Screen.Calendar)
            "feed" -> router.go(Screen.Status)
            "scan" -> router.go(Screen.Scan)
            "marketplace" -> router.go(Screen.Market)
            "loans" -> router.openLoans()
            "nepgo" -> router.go(Screen.Bonga)
            "map" -> router.go(Screen.Map)
            "browser" -> BrowserActivity.launch(ctx, "https://portal.example/search")
            "settings" -> router.go(Screen.Settings)
            else -> app.web?.let { router.openWebPane("https://portal.example$it", app.label) }
        }
    }
}
