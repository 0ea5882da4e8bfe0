/*
 * Pairs one RxShape with an optional fill and stroke, both null by default.
 */
package com.telriRen.gov.np.ui.chat

class RxLayer(val shape: RxShape, val fill: RxFill? = null, val stroke: RxStroke? = null)
