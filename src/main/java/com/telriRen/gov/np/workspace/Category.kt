package com.telriRen.gov.np.workspace

import androidx.compose.ui.graphics.Color

/** A category descriptor: stable [key], English/Nepali
 *  labels, display [color], and which flow it belongs to ("expense", "income",
 *  or "both" for shared categories like remittance/other). */
data class Category(val key: String, val en: String, val ne: String, val color: Color, val kind: String)
