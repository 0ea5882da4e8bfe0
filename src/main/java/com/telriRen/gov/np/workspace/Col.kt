package com.telriRen.gov.np.workspace

/** A kanban column: to do, doing, done. */
private enum class Col { Todo, Doing, Done }
