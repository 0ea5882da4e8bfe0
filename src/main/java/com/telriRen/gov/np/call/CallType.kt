package com.telriRen.gov.np.call

/** Call media kind (voice = audio-only, video = audio+video). */
enum class CallType { Voice, Video }
