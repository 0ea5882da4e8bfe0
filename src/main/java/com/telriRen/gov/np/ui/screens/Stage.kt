/*
 * Enum with two values: Phone has ordinal 0 and Code has ordinal 1.
 */
package com.telriRen.gov.np.ui.screens

internal enum class Stage { Phone, Code }
