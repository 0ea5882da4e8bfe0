package com.telriRen.gov.np.ui.screens.nepgo

import com.telriRen.gov.np.core.NepGoApi

/** A capability gate prompt: the action, what it needs, and an optional continuation. */
data class GatePrompt(
    val action: GateAction,
    val needs: List<NepGoApi.Need>,
    val onContinue: (() -> Unit)? = null,
)
