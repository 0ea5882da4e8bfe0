/** Stand-in for tests of livekit-android's LiveKit entry point (the served SDK needs native WebRTC): makes loopback [Room]s that meet in this JVM. */
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    /** A new room with [options]; [overrides] configure the native engine, which the loopback has none of. */
    fun create(appContext: Context, options: RoomOptions = RoomOptions(), overrides: LiveKitOverrides = LiveKitOverrides()): Room =
        Room(appContext, options)
}
