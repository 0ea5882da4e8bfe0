/*
 * Pairs two WsDoc lists, docs and shared, kept as separate fields.
 */
package com.telriRen.gov.np.workspace

data class DocList(val docs: List<WsDoc>, val shared: List<WsDoc>)
