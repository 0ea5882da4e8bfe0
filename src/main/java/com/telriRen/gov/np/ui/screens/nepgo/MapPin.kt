/*
 * Holds a pin's coordinates, kind and optional heading, null when absent.
 */
package com.telriRen.gov.np.ui.screens.nepgo

data class MapPin(val lat: Double, val lng: Double, val kind: PinKind, val heading: Float? = null)
