/*
 * Builds KYC checklists from the profile and uploaded documents in NepGoApi.Me. driverChecks adds
 * personal items, plus bluebook and insurance rows when a primary vehicle is set. carNeeds lists
 * each car whose bluebook is not approved. Both look up a document by kind and ref and pass the
 * first match to docState.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import com.telriRen.gov.np.core.NepGoApi

private val PROFILE_KINDS = setOf("legal_name", "profile")
private val ID_TYPES = listOf("citizenship" to "Citizenship", "nid" to "National ID", "passport" to "Passport")

/** Personal KYC checklist for the driver. */
internal fun driverChecks(me: NepGoApi.Me): List<DriverCheck> {
    val p = me.profile; val docs = me.docs; val drv = me.driver
    val primary = drv?.primary_vehicle
    val list = mutableListOf<DriverCheck>()

    list.add(DriverCheck("legal_name", "", "Full legal name",
        if (!p.legal_name.isNullOrBlank()) KycState.Added else KycState.Missing))
    // All three fields must be non-blank; one blank field marks the whole group Missing.
    val prof = listOf(p.dob, p.address, p.emergency_phone).all { !it.isNullOrBlank() }
    list.add(DriverCheck("profile", "", "Birth date, address and emergency contact",
        if (prof) KycState.Added else KycState.Missing))

    // These lookups use the default empty ref, so only documents stored with an empty ref match.
    for (kind in listOf("id_front", "id_back", "id_selfie", "selfie", "licence_front", "licence_back")) {
        list.add(DriverCheck(kind, "", docTitle(kind, p.id_type), findDocState(docs, kind)))
    }
    // With no primary vehicle, both vehicle rows are left out rather than shown as missing.
    if (primary != null) {
        list.add(DriverCheck("bluebook", primary, "Bluebook · $primary", findDocState(docs, "bluebook", primary)))
        list.add(DriverCheck("insurance", primary, "Insurance · $primary", findDocState(docs, "insurance", primary)))
    }
    return list
}

/**
 * When nothing matches, docState receives null.
 */
private fun findDocState(docs: List<NepGoApi.KycDoc>, kind: String, ref: String = ""): KycState =
    docState(docs.firstOrNull { it.kind == kind && it.ref == ref })

// Only pending, rejected and expired are reported as such; every other state counts as missing.
private fun stateName(s: KycState): String = when (s) {
    KycState.Pending -> "pending"
    KycState.Rejected -> "rejected"
    KycState.Expired -> "expired"
    else -> "missing"
}

internal fun carNeeds(me: NepGoApi.Me, cars: List<NepGoApi.Car>): List<NepGoApi.Need> {
    val list = mutableListOf<NepGoApi.Need>()
    // car bluebooks
    for (c in cars) {
        // Each car's bluebook ref is "car:" plus its id, so car 7 matches ref "car:7".
        val d = me.docs.firstOrNull { it.kind == "bluebook" && it.ref == "car:${c.id}" }
        val s = docState(d)
        // Only Approved drops the car, and both Added and Missing are reported as "missing".
        if (s != KycState.Approved) list.add(NepGoApi.Need("bluebook", "car:${c.id}", stateName(s), "Bluebook · ${c.title}"))
    }
    return list
}
