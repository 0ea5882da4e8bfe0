package com.telriRen.gov.np.ui.effects

/** A full-screen overlay effect, identified on the wire by [wire]. */
public enum class ScreenEffect(public val wire: Int) {
    /**
     * Wire values are sent between devices. 0 stays unused to mean none.
     */
    Love(1),
    Laugh(2),
    Confetti(3),
    Balloons(4),
    Festive(5);

    public companion object {
        public fun ofWire(v: Int): ScreenEffect? = entries.firstOrNull { it.wire == v }
    }
}
