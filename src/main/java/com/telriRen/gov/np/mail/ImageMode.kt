package com.telriRen.gov.np.mail

/**
 * What the reader does with remote images.
 */
enum class ImageMode(val label: String) {
    /**
     * Ask is declared first, so it holds ordinal 0.
     */
    Ask("Ask before showing"),

    Always("Always show"),
}
