/*
 * Read-only holder of a user, a DLStore, byte-array lists keyed by string and two string sets, all
 * collections empty by default.
 */
package com.telriRen.gov.np.core.nc2app

import com.telriRen.gov.np.core.nc2.DLStore

class PeerKeys(
    val user: String,
    val store: DLStore,
    val spks: Map<String, List<ByteArray>> = emptyMap(),
    val left: Set<String> = emptySet(),
    val suspended: Set<String> = emptySet(),
)
