package com.telriRen.gov.np.ui.effects

enum class EffectKind {
    GoodMorning,   // animated background (rising sun + gentle wisps)
    GoodNight,
    HappyBirthday,
}
