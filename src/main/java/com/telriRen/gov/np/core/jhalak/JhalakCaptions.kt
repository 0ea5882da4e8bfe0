package com.telriRen.gov.np.core.jhalak

import kotlinx.serialization.Serializable

/** Caption analysis for an upload's details: tidies title and description and gathers the hashtags written in them into the tags. */
object JhalakCaptions {

    /** The tidied details, with [hashtags] found in the title and description. */
    @Serializable
    data class Analysis(
        val title: String,
        val description: String,
        val tags: List<String>,
        val hashtags: List<String>,
    )

    private val HASHTAG = Regex("""#(\w+)""")

    /** Trims [title] and [description], and merges the #words they contain into [tags] (no blanks, no repeats). */
    fun analyze(title: String, description: String, tags: List<String>, kind: String): Analysis {
        val found = (HASHTAG.findAll(title) + HASHTAG.findAll(description)).map { it.groupValues[1] }.toList()
        val all = JhalakApi.normalizeTags((tags + found).joinToString(" "))
        return Analysis(title.trim(), description.trim(), all, found.distinct())
    }
}
