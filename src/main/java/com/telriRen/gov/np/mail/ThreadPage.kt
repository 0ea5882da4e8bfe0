package com.telriRen.gov.np.mail

/** One page of threads, with a cursor for the next page (if any). */
data class ThreadPage(val threads: List<MailThread>, val nextCursor: String?)
