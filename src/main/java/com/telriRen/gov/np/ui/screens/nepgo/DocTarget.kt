package com.telriRen.gov.np.ui.screens.nepgo

// What the camera is capturing: the slot kind plus optional car and caption details.
internal data class DocTarget(
    val kind: String,              // slot + side, e.g. "licence_front"; "selfie" maps to `selfie`
    val title: String,
    val plate: String? = null,
    val carId: String? = null,
    val subtitle: String? = null,
) {
    /**
     * A car id wins over the plate and gets a "car:" prefix; with neither set, ref is empty.
     */
    val ref: String get() = carId?.let { "car:$it" } ?: plate.orEmpty()
    /**
     * Only the exact kind "selfie"; "id_selfie" is not treated as one here.
     */
    val selfie: Boolean get() = kind == "selfie"
    // Slots that can only be filled from the camera.
    val cameraOnly: Boolean get() = kind == "selfie" || kind == "id_selfie"
    // Some slots carry a typed number and/or an expiry date.
    val wantsNumber: Boolean get() = kind == "id_front" || kind == "licence_front"
    val wantsExpiry: Boolean get() = kind == "licence_front" || kind == "insurance"
}
