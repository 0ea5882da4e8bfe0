/*
 * A function that ignores its argument and always returns null.
 */
package com.telriRen.gov.np.ui.screens.jhalak

private object NullItemLambdaA : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = null
}
