package com.telriRen.gov.np.core

// Loads the user's public handle without the leading "@"; failures are ignored.
private suspend fun chatSafetyLoadHandle(userId: String) {
    try {
        val pub = Api.userPublic(userId)
        // A blank or "@"-only handle is stored as null; a failed call leaves the old value.
        ChatSafety.myHandle = pub?.handle?.trim()?.removePrefix("@")?.takeIf { it.isNotEmpty() }
    } catch (e: Throwable) { /* ignore */ }
}
