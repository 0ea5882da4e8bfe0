package com.telriRen.gov.np.ui.screens

import android.content.Context
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen

/** Marketplace hub mode: "home", "property", "vehicle", "post" or "market", as the tiles send it. */
typealias Mode = String

/**
 * A tile tap: a routeTo naming a [Screen] (case-insensitive, e.g. "bonga") opens that screen;
 * otherwise the tile's mode is handed to onMode.
 */
internal fun onModeOrRouteTo(mode: Mode, routeTo: String?, onMode: (Mode) -> Unit, router: Router) {
    val target = routeTo?.takeIf { it.isNotBlank() }?.let { r -> Screen.entries.firstOrNull { it.name.equals(r, ignoreCase = true) } }
    if (target != null) router.go(target) else onMode(mode)
}

/** Looks up the app's drawable for a mini-app icon name. */
object MiniAppIconResolver {
    /** The drawable id named [name] in this app's resources, or null when there is none. */
    fun resolve(ctx: Context, name: String): Int? =
        ctx.resources.getIdentifier(name, "drawable", ctx.packageName).takeIf { it != 0 }
}
