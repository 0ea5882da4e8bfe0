package com.telriRen.gov.np.ui.chat

/**
 * Values run from unsent through delivery to read, with Failed last.
 */
enum class MsgStatus { None, Queued, Sending, Sent, Delivered, Read, Failed }
