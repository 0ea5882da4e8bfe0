/*
 * Holds the fixed tab lists for the rider and driver modes of the NepGo screen; each NgTab takes a
 * lowercase id, a display title and an NgIcons icon.
 */
package com.telriRen.gov.np.ui.screens.nepgo

private const val DRIVER_ADMIN_URL = "https://app.example/appv1/#/v2/driver-admin"

// ── Tab definitions ────────────────────────────────────────────────────────────
val RIDER_TABS = listOf(
    NgTab("ride",    "Ride",    NgIcons.car),
    NgTab("hire",    "Hire",    NgIcons.wheel),
    NgTab("rent",    "Rent",    NgIcons.key),
    NgTab("account", "Account", NgIcons.user),
)

/**
 * Vehicles reuses NgIcons.car, the same icon as the rider Ride tab, so only the id strings tell
 * these tabs apart.
 */
val DRIVER_TABS = listOf(
    NgTab("home",     "Home",       NgIcons.home),
    NgTab("earnings", "Earnings",   NgIcons.wallet),
    NgTab("vehicles", "Vehicles",   NgIcons.car),
    NgTab("docs",     "Documents",  NgIcons.doc),
)
