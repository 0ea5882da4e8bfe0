/*
 * Keeps icon shapes as SVG path-data strings passed to svgPath, one property per shape, so callers
 * read a shared parsed path by name.
 */
package com.telriRen.gov.np.ui.components

/**
 * Fluent SVG glyphs converted to Compose Paths, each parsed lazily once and
 * then reused.
 */
internal object FluentPaths {
    /**
     * by lazy defaults to Kotlin's synchronized mode, so the first read on any thread parses the
     * string and later reads get that same object.
     */
    val phoneBase by lazy { svgPath("M5.5 4.5C5.5 3.7 6.2 3 7 3h2.6c.7 0 1.3.5 1.4 1.2l.5 2.5c.1.7-.2 1.4-.8 1.7l-1.4.8c1 2 2.7 3.7 4.7 4.7l.8-1.4c.3-.6 1-.9 1.7-.8l2.5.5c.7.1 1.2.7 1.2 1.4V17c0 .8-.7 1.5-1.5 1.5C11.4 18.5 5.5 12.6 5.5 4.5Z") }

    val videoBase by lazy { svgPath("M5.5 7H13.5C14.6 7 15.5 7.9 15.5 9V15C15.5 16.1 14.6 17 13.5 17H5.5C4.4 17 3.5 16.1 3.5 15V9C3.5 7.9 4.4 7 5.5 7Z") }

    val videoLens by lazy { svgPath("M15.5 10.5l4-2.2v7.4l-4-2.2z") }

    val micBase by lazy { svgPath("M12 3.5C13.4 3.5 14.5 4.6 14.5 6V11C14.5 12.4 13.4 13.5 12 13.5C10.6 13.5 9.5 12.4 9.5 11V6C9.5 4.6 10.6 3.5 12 3.5Z") }

    /**
     * Each M command starts a new subpath, so micStand and shareMonitor each join several separate
     * pieces into one value.
     */
    val micStand by lazy { svgPath("M7 11.5C7 14.3 9.2 16.5 12 16.5C14.8 16.5 17 14.3 17 11.5M12 16.5V20M9.5 20H14.5") }

    val shareMonitor by lazy { svgPath("M5 4.5H19C20.1 4.5 21 5.4 21 6.5V14.5C21 15.6 20.1 16.5 19 16.5H5C3.9 16.5 3 15.6 3 14.5V6.5C3 5.4 3.9 4.5 5 4.5ZM9 20H15M12 16.5V20") }

    /**
     * This path has no closing Z, and neither do handCuff and historyClockHands; they are open
     * lines that only show when stroked.
     */
    val shareArrow by lazy { svgPath("M12 7.5L12 13.5M9 10L12 7.5L15 10") }

    val handBase by lazy { svgPath("M9 4.5C9 3.7 9.6 3 10.4 3C11.2 3 11.8 3.7 11.8 4.5V10.5H12.3V3.7C12.3 2.9 12.9 2.3 13.7 2.3C14.5 2.3 15.1 2.9 15.1 3.7V10.5H15.6V5.2C15.6 4.4 16.2 3.8 17 3.8C17.8 3.8 18.4 4.4 18.4 5.2V13.2C18.4 17.8 15.4 21 11.5 21C8.1 21 5.5 18.6 5.5 15.5C5.5 14.3 5.9 13.6 6.4 13.1L7.6 11.9C8.1 11.4 8.5 11 8.5 10V6.2C8.5 5.4 9.1 4.8 9 4.5Z") }

    val handCuff by lazy { svgPath("M8 18.5H15") }

    val historyClockHands by lazy { svgPath("M18 16V18.2L19.3 19") }
}
