package com.telriRen.gov.np.workspace

import com.telriRen.gov.np.core.nl

/**
 * Thin wrapper over ws.catLabel, which decides what an unknown key shows.
 */
fun categoryLabel(ws: WsCtx, key: String): String = ws.catLabel(key)

/** A category's name in the app language. */
fun categoryLabel(cat: Category): String = nl(cat.en, cat.ne)
