package com.telriRen.gov.np.call

/** WebRTC call lifecycle phase. */
enum class CallState { Idle, RequestingMedia, Negotiating, Connected, Ended }
