/*
 * Accepts any single argument and returns null on every call.
 */
package com.telriRen.gov.np.ui.screens.jhalak

private object NullItemLambdaB : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = null
}
