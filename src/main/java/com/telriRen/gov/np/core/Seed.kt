/*
 * Groups one entry's fields into an immutable value whose equality, hashing and copy come from all
 * fourteen constructor properties.
 */
package com.telriRen.gov.np.core

/**
 * Only suffix, initials and iconChar may be null.
 */
internal data class Seed(
    val id: String,
    val name: String,
    val suffix: String?,
    val initials: String?,
    val iconChar: String?,
    val avatarKey: String,
    val ts: String,
    val preview: String,
    val showLock: Boolean,
    val showAttach: Boolean,
    val unread: Int,
    val sovereign: Boolean,
    val isAi: Boolean,
    val routeId: String,
)
