package com.telriRen.gov.np.ui.effects

/** A message-effect trigger: phrases (matched case-insensitively) that select an effect. */
internal data class Trigger(val phrases: List<String>, val effect: EffectDescriptor)
