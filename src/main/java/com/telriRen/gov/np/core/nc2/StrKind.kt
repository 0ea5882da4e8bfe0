package com.telriRen.gov.np.core.nc2

/** String kind tags for encodings. */
internal enum class StrKind {
    UID,
    ASCII,
    LINE,
    SDP,
    TEXT,
    NAME,
    EMOJI;
    companion object {
        /**
         * Case is ignored; an unknown name makes valueOf throw IllegalArgumentException.
         */
        fun parse(s: String) = valueOf(s.uppercase())
    }
}
