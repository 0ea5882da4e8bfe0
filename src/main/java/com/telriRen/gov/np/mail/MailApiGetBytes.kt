package com.telriRen.gov.np.mail

/** Raw GET of [path], limited to [maxBytes]. */
internal suspend fun getMailApiBytes(path: String, maxBytes: Long): Pair<Int, ByteArray?> =
    MailApi.getBytesBlocking(path, maxBytes)
