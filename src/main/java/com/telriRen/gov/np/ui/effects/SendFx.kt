package com.telriRen.gov.np.ui.effects

/**
 * A one-shot send effect — how a single message *lands* on the receiver's screen.
 *
 * The wire value travels in [com.telriRen.gov.np.core.ChatWire]'s effects tag.
 */
public enum class SendFx(public val wire: Int, public val label: String, public val hint: String) {
    /**
     * Wire values cross devices, so renumbering changes how stored messages decode. 0 is reserved
     * for no effect.
     */
    Slam(1, "Slam", "Lands with a thump"),
    Loud(2, "Loud", "Big and shaking"),
    Gentle(3, "Gentle", "Soft and small"),
    InvisibleInk(4, "Invisible ink", "Hidden until tapped");

    public companion object {
        public fun ofWire(v: Int): SendFx? = entries.firstOrNull { it.wire == v }
    }
}
