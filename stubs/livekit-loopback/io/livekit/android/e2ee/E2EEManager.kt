/** Stand-in for tests of livekit-android's E2EEManager (the served one needs native WebRTC's frame cryptors): the flag of a loopback room whose media is sent encrypted. */
package io.livekit.android.e2ee

class E2EEManager internal constructor() {
    var enabled: Boolean = true
}
