/*
 * Turns capture-flow data into user-facing text: document kinds and ID types become titles, upload
 * failures become messages, and ISO dates become short readable dates. Each helper is a pure
 * function with no shared state, so they can be called in any order. docTitle builds on idName for
 * ID-card sides, and uploadErrText hands anything it doesn't recognise to errText.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import com.telriRen.gov.np.core.Api
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Saves a DocTarget as a list of its five fields; restores null if kind or title is missing. */
internal val DocTargetSaver: Saver<DocTarget?, Any> = listSaver(
  save = { t -> if (t == null) emptyList() else listOf(t.kind, t.title, t.plate, t.carId, t.subtitle) },
  restore = { l -> if (l.size < 5 || l[0] == null || l[1] == null) null else DocTarget(l[0] as String, l[1] as String, l[2], l[3], l[4]) },
)

/**
 * A null or unrecognised type falls back to "ID card", so "id_front" with a null type is titled
 * "ID card (front)".
 */
fun idName(idType: String?) = when (idType) { "passport" -> "Passport"; "nid" -> "National ID"; "citizenship" -> "Citizenship"; else -> "ID card" }

/**
 * An unlisted kind is passed to cap() with its underscores turned into spaces, so "road_tax"
 * reaches cap() as "road tax".
 */
fun docTitle(kind: String, idType: String?): String = when (kind) {
  "selfie" -> "Live selfie"
  "bluebook" -> "Bluebook (registration)"
  "insurance" -> "Vehicle insurance"
  "vehicle_photo" -> "Vehicle photo"
  "id_selfie" -> "You holding your ID"
  "licence_front" -> "Driving licence (front)"
  "licence_back" -> "Driving licence (back)"
  "id_front" -> if (idType == "passport") "Passport photo page" else "${idName(idType)} (front)"
  "id_back" -> if (idType == "passport") "Passport back page" else "${idName(idType)} (back)"
  else -> kind.replace('_', ' ').cap()
}

/** Per-document framing tips shown before taking the photo. */
private fun docTips(kind: String): List<String> = when (kind) {
  "selfie" -> listOf("Uses your front camera, in good light.", "No hat, mask or sunglasses.", "Fit your face inside the circle.")
  "id_selfie" -> listOf("Hold your ID next to your face.", "Your face and the ID must both be clear.", "Keep your fingers off the photo and text.")
  "licence_front", "licence_back" -> listOf("Lay the licence flat, all corners visible.", "Avoid glare on the plastic.", "Number and expiry must be readable.")
  "bluebook" -> listOf("Photograph the page with the registration details.", "The number plate and owner name must be readable.")
  "insurance" -> listOf("The page showing the policy period and vehicle number.", "Make sure the expiry date is readable.")
  "id_front", "id_back" -> listOf("Lay the card flat on a dark surface.", "All four corners visible, no glare.", "Text must be sharp and readable.")
  else -> listOf("Use good light and keep the photo sharp.")
}

fun uploadErrText(e: Throwable): String {
  // When e is not a ServerError, se is null and both safe-call checks fail, so control reaches
  // errText.
  val se = e as? Api.ServerError
  // A 403 gets this message only when its trimmed message is exactly "request rejected"; any other
  // 403 falls through to errText.
  if (se?.code == 403 && se.message?.trim() == "request rejected") {
    return "NepGo couldn't accept this upload right now. Please try again later."
  }
  if (se?.code == 413) {
    return "This photo is too detailed to upload. Retake it in good light or choose another photo."
  }
  return e.errText()
}

/** Formats an ISO date as e.g. "5 Mar 2024"; returns the input unchanged if it can't be parsed. */
fun prettyIso(iso: String?): String? {
  if (iso == null) return null
  // Locale.US keeps month abbreviations in English whatever the device locale. Parsing accepts
  // only yyyy-MM-dd, so a value like "2024-03-05T10:00" is returned as given.
  return try { LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US)) } catch (_: Throwable) { iso }
}
