package com.telriRen.gov.np.workspace

/**
 * Thin wrapper over ws.catLabel, which decides what an unknown key shows.
 */
fun categoryLabel(ws: WsCtx, key: String): String = ws.catLabel(key)
