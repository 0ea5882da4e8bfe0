package com.telriRen.gov.np.ui.chat

// Shared photo encoding (also used for group photos) is jpegBase64 in ui/screens/nepgo/EncodeBase64.kt.
