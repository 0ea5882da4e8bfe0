package com.telriRen.gov.np.workspace

/** Save lifecycle states. */
enum class SaveState { Saved, Dirty, Saving, Error, Conflict }
