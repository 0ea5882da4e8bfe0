package com.telriRen.gov.np.core.nc2app

/** An alarm entry. [red] marks a critical alarm; [action] is an optional routing target. */
class Nc2Alarm(val id: String, val red: Boolean, val text: String, val action: String? = null)
