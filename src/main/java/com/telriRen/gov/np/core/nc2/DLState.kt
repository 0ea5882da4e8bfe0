/*
 * Groups a parsed device list with its raw bytes, hash, alarms and sdl.
 */
package com.telriRen.gov.np.core.nc2

class DLState(
    val dl: DeviceList,
    val dlBytes: ByteArray,
    val hash: ByteArray,
    val alarms: List<String>,
    val sdl: ByteArray
)
