/*
 * Wraps a per-item content-type function as a lookup by position: invoking with an index applies
 * contentType to items[index], so an out-of-range index throws.
 */
package com.telriRen.gov.np.smsimport

private class ReviewItemContentType(
                                        private val contentType: (Any?) -> Any?,
                                        private val items: List<Any?>,
                                    ) : (Int) -> Any? {
                                        override fun invoke(index: Int): Any? = contentType(items[index])
                                    }
