package com.telriRen.gov.np.workspace

/** The default content type for the rows: none. */
internal val loansListNoContentType: (Loan) -> Any? = { null }
