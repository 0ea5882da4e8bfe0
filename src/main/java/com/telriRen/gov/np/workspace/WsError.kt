package com.telriRen.gov.np.workspace

// ════════════════════════════════════════════════════════════════════════════
// WsError — failed request: `status`, a machine-readable `code` and a human `message`.
// ════════════════════════════════════════════════════════════════════════════
class WsError(val status: Int, val code: String, override val message: String) : Exception(message)
