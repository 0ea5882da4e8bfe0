/*
 * Supplies the content for one lazy-list item: a small accent-colored text button that sends the
 * router to the Bonga screen when tapped.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.ui.theme.Tokens

internal class MarketBongaButton(private val router: Router) : Function3<LazyItemScope, Composer, Int, Unit> {
    /**
     * p1 and p3 go unused; only the composer p2 is needed to emit the button.
     */
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {

        // A composable lambda runs as (Composer, Int) -> Unit, so the button is emitted into the given composer
        val content: @Composable () -> Unit = {
            TextButton(onClick = { router.go(Screen.Bonga) }) {
                Text("Lisa tisa →", color = Tokens.accent, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
        }
        // The cast is unchecked, hence the suppression; 0 is passed as the changed flags in place
        // of p3.
        @Suppress("UNCHECKED_CAST")
        (content as (Composer, Int) -> Unit).invoke(p2, 0)
    }
}
