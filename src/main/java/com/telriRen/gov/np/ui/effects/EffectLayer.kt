package com.telriRen.gov.np.ui.effects

/** Where an effect renders. */
enum class EffectLayer {
    Background,
    Sticker,
}
