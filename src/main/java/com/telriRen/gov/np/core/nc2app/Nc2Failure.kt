/*
 * Exception that carries only a message, passed straight to Exception.
 */
package com.telriRen.gov.np.core.nc2app

class Nc2Failure(message: String) : Exception(message)
