/*
 * Holds three fixed composable bodies for lazy grid items: two section headings and a message
 * saying no apps match. Each body is stored once as a value in the object, so every caller reuses
 * the same lambda instance.
 */
package com.telriRen.gov.np.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.Tokens

internal object ComposableSingletonsAppLauncherKt {
    /**
     * Heading for the recent section. It passes English, Nepali and Hindi strings to nl and hands
     * the result to Header.
     */
    internal val lambda_1: @Composable LazyGridItemScope.() -> Unit =
        {
            Header(nl("Recent", "हालै", "हाल ही में"))
        }

    internal val lambda_2: @Composable LazyGridItemScope.() -> Unit =
        {
            Header(nl("All apps", "सबै एप", "सभी ऐप"))
        }

    /**
     * Plain text rather than Header. It has 16 dp of vertical padding, the secondary text colour
     * and a 14 sp font size.
     */
    internal val lambda_3: @Composable LazyGridItemScope.() -> Unit =
        {
            Text(
                text = nl("No apps match.", "कुनै एप मिलेन।", "कोई ऐप नहीं मिला।"),
                modifier = Modifier.padding(vertical = 16.dp),
                color = Tokens.text2,
                fontSize = 14.sp,
            )
        }
}
