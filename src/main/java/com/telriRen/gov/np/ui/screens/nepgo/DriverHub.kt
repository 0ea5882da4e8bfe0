/*
 * Holds the driver screen's state as Compose-observable properties. reload fetches the driver
 * record, copies its online flag and any non-empty service list into local state, and keeps the
 * error text on failure; refresh only bumps tick.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.telriRen.gov.np.core.NepGoApi

// Driver-side state: the driver's own record, online status, services, board and trips.
internal class DriverHub {
    var me by mutableStateOf<NepGoApi.DriverMe?>(null)
    var loaded by mutableStateOf(false)
    var loadErr by mutableStateOf<String?>(null)

    var online by mutableStateOf(false)
    /**
     * An empty service list from the server leaves this set unchanged.
     */
    var services by mutableStateOf(setOf("ride"))
    var board by mutableStateOf<List<NepGoApi.BoardRequest>>(emptyList())
    var active by mutableStateOf<NepGoApi.TripView?>(null)
    var finished by mutableStateOf<NepGoApi.TripView?>(null)
    var pingErr by mutableStateOf<String?>(null)

    var tick by mutableIntStateOf(0); fun refresh() { tick++ }
    val approved: Boolean get() = me?.status == "approved"

    // Fetches the driver record and syncs online status and services from it.
    suspend fun reload() {
        // If driverMe throws, me, online and services keep their earlier values, yet loaded still
        // turns true, marking the attempt as finished.
        try { me = NepGoApi.driverMe(); loadErr = null
            me?.let { online = it.online; if (it.services.isNotEmpty()) services = it.services.toSet() }
        } catch (e: Throwable) { loadErr = e.errText() }
        loaded = true
    }
}
