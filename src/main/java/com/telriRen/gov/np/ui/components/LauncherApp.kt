/*
 * One launcher catalogue entry, parsed by Launcher.apps, with names in three languages.
 */
package com.telriRen.gov.np.ui.components

import com.telriRen.gov.np.core.AppLanguage

data class LauncherApp(val id: String, val en: String, val ne: String,
                       val hi: String, val material: String, val web: String?,
                       val entitled: Boolean, val mobileOnly: Boolean) {
    val label: String
        get() = when (AppLanguage.lang) { "ne" -> ne; "hi" -> hi; else -> en }
    /**
     * An empty query matches every app, since contains("") is true.
     */
    fun matches(q: String) = listOf(en, ne, hi, id).any { it.contains(q, ignoreCase = true) }
}
