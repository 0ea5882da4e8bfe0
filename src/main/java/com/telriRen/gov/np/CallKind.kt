package com.telriRen.gov.np

/** Whether a one-to-one call carries voice only or video too. */
enum class CallKind { Voice, Video }
