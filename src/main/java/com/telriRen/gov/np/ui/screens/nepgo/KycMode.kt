/*
 * Enumerates the two KYC modes, Rider and Driver.
 */
package com.telriRen.gov.np.ui.screens.nepgo

internal enum class KycMode { Rider, Driver }
