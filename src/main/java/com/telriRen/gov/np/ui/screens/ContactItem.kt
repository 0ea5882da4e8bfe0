/*
 * Builds a lazy-list item lambda that renders the contact at an index as a person row: a tap opens
 * a chat, and the trailing button starts a voice call.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.Api

/**
 * Every entry in items must be an Api.Contact, or the cast throws.
 */
internal fun ContactItem(items: List<Any?>, router: Router): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val contact =  items[index] as Api.Contact
    PersonRow(
        avatarPhotoId = contact.avatar_photo_id,
        initials = contact.initials,
        name = contact.display_name,
        verified = contact.verified,
        subtitle = contact.title,
        onClick = OpenChatAction(router, contact),
        trailing = PersonRowCallButton(router, contact),
    )
}
