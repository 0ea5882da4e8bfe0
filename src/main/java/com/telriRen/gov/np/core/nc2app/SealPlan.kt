package com.telriRen.gov.np.core.nc2app

import com.telriRen.gov.np.core.nc2.Header
import com.telriRen.gov.np.core.nc2.WrapTarget

/** A header together with its wrap targets. */
class SealPlan(val header: Header, val targets: List<WrapTarget>)
