/*
 * Pairs a PT type code with its Body and optional extensions, which are empty by default.
 */
package com.telriRen.gov.np.core.nc2

class Payload(val type: Int, val body: Body, val ext: List<Ext> = emptyList())
