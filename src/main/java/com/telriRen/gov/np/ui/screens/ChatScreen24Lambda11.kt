package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.ChatRowModel
import com.telriRen.gov.np.core.nc2.Location
import com.telriRen.gov.np.core.nc2app.Nc2

// Coordinates are sent as fixed-point degrees scaled by 1e7.
internal suspend fun sendLocation(target: ChatRowModel, lat: Double, lng: Double) { val peer = target.peerId; val loc = Location((lat * 1e7).toInt(), (lng * 1e7).toInt(), 0L, Nc2.serverNow()); Nc2.sendText(peer, "", loc = loc); return }
