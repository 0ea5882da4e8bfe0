/*
 * An item key function that returns null for every item, whatever it is given.
 */
package com.telriRen.gov.np.ui.screens

private  val DefaultItemKey: (Any?) -> Nothing? = { null }
