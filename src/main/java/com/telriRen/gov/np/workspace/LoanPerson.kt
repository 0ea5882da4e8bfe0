package com.telriRen.gov.np.workspace

/**
 * Handle holds no "@". When it is empty, ref falls back to publicId.
 */
data class LoanPerson(
    val handle: String,
    val name: String,
    val publicId: String,
) {
    /** The @handle when present, else the public id. */
    val ref: String get() = if (handle.isNotEmpty()) "@$handle" else publicId
}
