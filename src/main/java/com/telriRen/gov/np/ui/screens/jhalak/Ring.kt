/*
 * Defines four fixed ring states, whose ordinals follow the order of declaration.
 */
package com.telriRen.gov.np.ui.screens.jhalak

enum class Ring { None, Unseen, Seen, Live }
