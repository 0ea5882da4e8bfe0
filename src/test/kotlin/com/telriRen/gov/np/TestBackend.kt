package com.telriRen.gov.np

import backend.Backend

/** Starts the backend stand-in once per run and points the app at it (before Api is first used). */
object TestBackend {
    val backend: Backend by lazy {
        Backend().start().also { System.setProperty("diginpl.api.base", it.url) }
    }
}
