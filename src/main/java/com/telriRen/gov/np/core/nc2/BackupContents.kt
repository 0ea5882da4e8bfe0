package com.telriRen.gov.np.core.nc2

/** Read-only backup of epochs. */
class BackupContents(val dlVer: Long, val epochs: List<Epoch>) { val readOnly = true }
