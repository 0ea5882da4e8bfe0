/*
 * Renders the under-18 switch in the feed preferences list. When flipped, it hands a one-field
 * update to feedPreferencesDialogPut, along with a function that applies the same change to a
 * Prefs copy.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FamilyRestroom
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors

import kotlinx.coroutines.CoroutineScope

/** Under-18 toggle; sends the age_band field ("under_18" or "adult"). */
@Composable
internal fun ChildModeMenuItem(
    prefs: RecsApi.Prefs, c: ChatColors, scope: CoroutineScope,
    prefsState: MutableState<RecsApi.Prefs?>, onChanged: (RecsApi.Prefs) -> Unit,
    failMsg: String, snackState: MutableState<String?>, undoState: MutableState<(suspend () -> Unit)?>,
) {
    // The switch shows on only when age_band is exactly "under_18"; "adult" or any other string
    // shows it off.
    val on = prefs.age_band == "under_18"
    // Checked true maps to "under_18" and false to "adult". The local copy sets both age_band and
    // the under_18 flag from the same input so the two fields stay in step.
    Toggle(c, Icons.Outlined.FamilyRestroom,
        nl("I'm under 18", "म १८ वर्षभन्दा कम उमेरको हुँ"),
        nl("Safer recommendations: no AI-made or re-uploaded clips, no reported posts, no city, and we don't learn from watch or read time.",
            "सुरक्षित सिफारिस: AI ले बनाएका वा पुनः अपलोड गरिएका क्लिप, रिपोर्ट भएका पोस्ट र सहर देखाइँदैन, र हेर्ने वा पढ्ने समयबाट सिकिँदैन।"),
        on, onChange = { checked ->
            val band = if (checked) "under_18" else "adult"
            feedPreferencesDialogPut(scope, prefsState, onChanged, failMsg, snackState, undoState,
                mapOf("age_band" to band)) { it.copy(age_band = band, under_18 = checked) }
        })
}
