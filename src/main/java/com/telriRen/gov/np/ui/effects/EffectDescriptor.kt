package com.telriRen.gov.np.ui.effects

/** Per-message effect state. */
data class EffectDescriptor(val kind: EffectKind, val layer: EffectLayer)
