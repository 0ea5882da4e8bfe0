package com.telriRen.gov.np.workspace

/** A starter-workspace template. */
data class WsTemplate(
    val key: String,
    val title: String,
    val titleNe: String,
    val icon: String,
    val blurb: String,
    val blurbNe: String,
    /** Builds the template's block list. */
    val build: () -> List<Block>,
)
