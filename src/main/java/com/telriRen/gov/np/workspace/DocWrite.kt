/*
 * Groups a document's title, icon, blocks and addonsEnabled strings into one data-class value.
 */
package com.telriRen.gov.np.workspace

data class DocWrite(
    val title: String,
    val icon: String,
    val blocks: List<Block>,
    val addonsEnabled: List<String>,
)
