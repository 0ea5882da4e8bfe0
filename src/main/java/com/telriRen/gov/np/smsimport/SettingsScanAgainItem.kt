package com.telriRen.gov.np.smsimport

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

/**
 * Shows the "Scan again" heading, passing the theme colors and the text that nl returns from its
 * English and Nepali strings to Label.
 */
@Composable
internal fun LazyItemScope.SettingsScanAgainItem(colors: PaperColors) {
                                    Label(colors, nl("Scan again", "फेरि खोज्नुहोस्"))
                                }
