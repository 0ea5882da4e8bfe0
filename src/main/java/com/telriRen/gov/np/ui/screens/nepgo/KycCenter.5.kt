package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.core.NepGoApi.NgProfile

// Identity document types: stored key to display label.
private val ID_TYPES = listOf(
    "citizenship" to "Citizenship",
    "nid" to "National ID",
    "passport" to "Passport",
)

// ---- Profile summary --------------------------------------------------------------------

/**
 * Shows the saved personal details.
 * [mode] only changes one hint line.
 */
@Composable
internal fun ProfileSummary(p: NgProfile, mode: KycMode) {
    NgCard {
        KeyValue("Legal name", p.legal_name ?: "Not added")
        KeyValue("Date of birth", prettyIso(p.dob) ?: "Not added")
        KeyValue("Address", p.address ?: "Not added")
        // Any id_type not in ID_TYPES, including null, shows "Not chosen".
        KeyValue(
            "ID type",
            ID_TYPES.firstOrNull { it.first == p.id_type }?.second ?: "Not chosen",
        )
        KeyValue(
            "Emergency contact",
            listOfNotNull(p.emergency_name, p.emergency_phone).joinToString(" · ").ifBlank { "Not added" },
        )
        // The only mode-dependent line: drivers get a hint about the missing driver fields.
        val needed = listOf(p.dob, p.address, p.emergency_phone).any { it.isNullOrBlank() }
        if (mode == KycMode.Driver && needed) {
            Spacer(Modifier.height(8.dp))
            InfoNote(
                "Drivers need a date of birth, address and emergency contact.",
                NgIcons.info, Ng.amber, Ng.amberTint,
            )
        }
    }
}

/** Returns an error message for a malformed phone number, or null when it is blank or looks fine. */
internal fun phoneProblem(p: String): String? {
    val s = p.trim()
    // A blank number is not an error, so leaving the field empty is accepted.
    if (s.isEmpty()) return null
    val digits = s.count { it.isDigit() }
    // Only digits are counted, and '+', space and '-' are the only other characters allowed, so
    // "+1 555-0100" passes with 8 digits while "(555) 0100" fails.
    if (digits !in 7..15 || s.any { !it.isDigit() && it !in "+ -" }) {
        return "Enter a phone number with 7 to 15 digits."
    }
    return null
}
