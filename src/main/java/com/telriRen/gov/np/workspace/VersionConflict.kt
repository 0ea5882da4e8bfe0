package com.telriRen.gov.np.workspace

/** Carries the server's current document. */
class VersionConflict(val doc: WsDoc) : Exception("version_conflict")
