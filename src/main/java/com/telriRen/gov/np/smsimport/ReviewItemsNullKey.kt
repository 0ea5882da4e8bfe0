/*
 * A function that ignores its argument and always returns null.
 */
package com.telriRen.gov.np.smsimport

private object ReviewItemsNullKey : (Any?) -> Nothing? {
                                    override fun invoke(p1: Any?): Nothing? = null
                                }
