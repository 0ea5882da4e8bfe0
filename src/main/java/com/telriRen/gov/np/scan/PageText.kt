package com.telriRen.gov.np.scan

/** Per-page OCR output: the full text plus line-level segmentation. */
data class PageText(val raw: String, val lines: List<String>)
