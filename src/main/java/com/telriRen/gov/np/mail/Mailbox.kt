package com.telriRen.gov.np.mail

/**
 * A mailbox (system folder) or a user label.
 *
 * The system/label distinction below is *derived* from `{role, query}` (both absent ⇒ a label),
 * never branched on a hard-coded name.
 */
data class Mailbox(
    val id: String,
    val name: String,
    val role: String?,
    val unread: Int,
    val total: Int,
    val color: String?,
    val query: String? = null,
) {
    /**
     * A blank role counts as absent, but any non-null query, even an empty one, keeps this a
     * system folder.
     */
    val isLabel: Boolean get() = role.isNullOrBlank() && query == null

    /** True when [key] equals this entry's id or role, ignoring case. */
    fun matches(key: String?): Boolean =
        key != null && (key.equals(id, true) || (role != null && key.equals(role, true)))
}
