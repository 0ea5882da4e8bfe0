package com.telriRen.gov.np.ui.effects

import kotlin.text.Regex

/** A compiled screen-effect matcher for one role: word-bounded Latin regexes and substring keywords. */
internal class ScreenMatcher(val effect: ScreenEffect, val regexes: List<Regex>, val subs: List<String>)
