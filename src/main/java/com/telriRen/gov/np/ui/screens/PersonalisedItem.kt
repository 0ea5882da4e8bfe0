package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors
import kotlinx.coroutines.CoroutineScope

/**
 * The "Personalised recommendations" master switch; flips the pref through
 * [feedPreferencesDialogPut].
 */
internal class PersonalisedItem(
    private val colors: ChatColors,
    private val prefs: RecsApi.Prefs,
    private val scope: CoroutineScope,
    private val prefsState: MutableState<RecsApi.Prefs?>,
    private val onChanged: (RecsApi.Prefs) -> Unit,
    private val failMsg: String,
    private val snack: MutableState<String?>,
    private val undo: MutableState<(suspend () -> Unit)?>,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // The checked value is read from the prefs given at construction, not from prefsState. The
        // switch therefore shows the value this item was built with.
        Toggle(
colors = colors, icon = Icons.Outlined.AutoAwesome,
                title = nl(
                    "Personalised recommendations",
                    "व्यक्तिगत सिफारिस"),
                sub = nl(
                    "Off: For you shows the latest posts and we stop " +
                        "storing your activity for ranking.",
                    "बन्द: तपाईंको फिडमा नयाँ पोस्ट मात्र आउँछ र " +
                        "तपाईंको गतिविधि सिफारिसका लागि राखिँदैन।"),
                checked = prefs.personalized,
                onChange = { v ->
                    feedPreferencesDialogPut(scope, prefsState, onChanged, failMsg, snack,
                        undo, mapOf("personalized" to v)) {
                        // feedPreferencesDialogPut receives both the field map and this local update. Keep the
                        // "personalized" key and the personalized field set from the same v, or
                        // the two would disagree.
                        it.copy(personalized = v)
                    }
                })
    }
}
