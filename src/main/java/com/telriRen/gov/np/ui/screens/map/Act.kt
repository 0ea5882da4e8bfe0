package com.telriRen.gov.np.ui.screens.map

/**
 * Movement mode.
 */
enum class Act { Unknown, Still, Walking, Running, Cycling, Driving }
