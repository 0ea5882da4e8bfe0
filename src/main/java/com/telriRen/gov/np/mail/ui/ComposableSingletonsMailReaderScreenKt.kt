package com.telriRen.gov.np.mail.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** The reader's shared fixed icons, named `lambda-N` as its fragments refer to them. */
internal object ComposableSingletonsMailReaderScreenKt {
    /** The reader's back arrow; "Back" is announced. */
    val `lambda-2`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }
}
