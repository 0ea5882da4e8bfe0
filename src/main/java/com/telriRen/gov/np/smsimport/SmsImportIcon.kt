package com.telriRen.gov.np.smsimport

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Sms
import androidx.compose.ui.graphics.vector.ImageVector

/** Icon of the SMS spends import, shown on its Apps tile and settings row. */
val smsImportIcon: ImageVector get() = Icons.Outlined.Sms
