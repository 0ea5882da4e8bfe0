/*
 * Renders the row for spends taken from bank SMS, using the icon from smsimport and English and
 * Nepali text through nl; tapping it calls router.openSmsImport.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.smsimport.smsImportIcon

@Composable
fun LazyItemScope.SmsSpendsSettingItem(router: Router) {
    SettingRow(
        smsImportIcon,
        nl("Spends from bank SMS", "बैंक SMS बाट खर्च"),
        nl(
            "Read on this phone · you review each one",
            "यही फोनमा पढिन्छ · हरेक तपाईं हेर्नुहुन्छ",
        ),
        onClick = { router.openSmsImport() },
    )
}
