/*
 * Builds every Nep Go icon as an ImageVector held in one Kotlin object. Each icon is drawn by a
 * block of PathBuilder moves, lines, arcs, curves and circle calls, with coordinates between 2.5
 * and 21.5 and most shapes centred on 12. Because the values live in an object, they are created
 * together on first access and every later read returns the same instance. The three lookup
 * functions map string keys for KYC document kinds, ride classes and car classes onto these
 * values. A key that matches no branch falls back to user or car, so lookups never fail.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Compose ImageVector paths for every Nep Go icon, built with the shared [line] / [solid] helpers.
 */
object NgIcons {
    /**
     * The tip at (8,12) is 7 units left of both ends, and the ends sit 7 above and below it, so
     * the chevron is symmetric about y = 12.
     */
    val back = line("Back") { moveTo(15f, 5f); lineTo(8f, 12f); lineTo(15f, 19f) }
    /**
     * Mirror image of [back] about x = 12 (24 - 15 = 9, 24 - 8 = 16). Edit both together so they
     * stay symmetric.
     */
    val chevron = line("Chevron") { moveTo(9f, 5f); lineTo(16f, 12f); lineTo(9f, 19f) }
    /**
     * The second moveTo lifts the pen, so the two diagonals of the 6 to 18 box cross at (12,12).
     * Without it, the second stroke would run on from (18,18).
     */
    val close = line("Close") { moveTo(6f, 6f); lineTo(18f, 18f); moveTo(18f, 6f); lineTo(6f, 18f) }
    /**
     * The short leg runs 5 right and 5 down to (10,17.5). The long leg then rises 10.5 over 9
     * units to (19,7).
     */
    val check = line("Check") { moveTo(5f, 12.5f); lineTo(10f, 17.5f); lineTo(19f, 7f) }
    /**
     * Both bars run 14 units, from 5 to 19, and cross at (12,12). minus below repeats the
     * horizontal bar, so change the two together.
     */
    val plus = line("Plus") { moveTo(12f, 5f); verticalLineTo(19f); moveTo(5f, 12f); horizontalLineTo(19f) }
    val minus = line("Minus") { moveTo(5f, 12f); horizontalLineTo(19f) }
    /**
     * The handle starts at (15,15), about 6.36 from the lens centre. That is just past the radius
     * of 6, which leaves a small gap at the rim.
     */
    val search = line("Search") { circle(10.5f, 10.5f, 6f); moveTo(15f, 15f); lineTo(20f, 20f) }
    val refresh = line("Refresh") {
        // Both (19,12) and the arc's end at (16.95,7.05) lie 7 from (12,12), since 4.95² + 4.95² ≈
        // 49. The large-arc flag sends the stroke the long way round the circle.
        moveTo(19f, 12f); arcToRelative(7f, 7f, 0f, true, true, -2.05f, -4.95f)
        // The arrowhead's corner is (19,8), with one arm up to y = 4 and one left to x = 15.
        moveTo(19f, 4f); verticalLineTo(8f); horizontalLineTo(15f)
    }
    val pin = line("Pin") {
        // From the tip, the curve reaches (5,9.5). The arc's chord of 14 equals its diameter
        // (radius 7), so it is an exact half circle over to (19,9.5).
        moveTo(12f, 21f); curveToRelative(-4f, -5f, -7f, -8f, -7f, -11.5f); arcToRelative(7f, 7f, 0f, false, true, 14f, 0f)
        // These control offsets mirror the left side's about x = 12, so both flanks of the pin
        // match.
        curveToRelative(0f, 3.5f, -3f, 6.5f, -7f, 11.5f); close()
        circle(12f, 9.5f, 2.5f)
    }
    val target = line("Target") {
        // The ring of radius 6.5 spans 5.5 to 18.5. Each tick below is 3 long and ends on the ring
        // from outside, for example 2.5 to 5.5.
        circle(12f, 12f, 6.5f); circle(12f, 12f, 2f)
        moveTo(12f, 2.5f); verticalLineTo(5.5f); moveTo(12f, 18.5f); verticalLineTo(21.5f)
        moveTo(2.5f, 12f); horizontalLineTo(5.5f); moveTo(18.5f, 12f); horizontalLineTo(21.5f)
    }
    /**
     * dot, square and star go through [solid]; every other icon uses [line].
     */
    val dot = solid("Dot") { circle(12f, 12f, 5f) }
    /**
     * close() draws the final edge from (7,17) back to (7,7), completing the 10-unit square.
     */
    val square = solid("Square") { moveTo(7f, 7f); horizontalLineTo(17f); verticalLineTo(17f); horizontalLineTo(7f); close() }
    /**
     * Both hands start at the centre (12,12): one runs 4.5 up, the other runs to (15,14).
     */
    val clock = line("Clock") { circle(12f, 12f, 8.5f); moveTo(12f, 7.5f); verticalLineTo(12f); lineTo(15f, 14f) }
    /**
     * The two shoulder curves mirror each other about x = 12. The first rises 6 to (12,14) and the
     * second drops back to (19.5,20).
     */
    val user = line("User") { circle(12f, 8f, 3.8f); moveTo(4.5f, 20f); curveToRelative(1f, -4f, 4f, -6f, 7.5f, -6f); curveToRelative(3.5f, 0f, 6.5f, 2f, 7.5f, 6f) }
    /**
     * The second moveTo returns to the seat corner (9.5,13), so the leg to (8.5,19) branches from
     * it.
     */
    val seat = line("Seat") { moveTo(8f, 4f); lineTo(9.5f, 13f); horizontalLineTo(16f); lineTo(17f, 19f); moveTo(6f, 19f); horizontalLineTo(18f); moveTo(9.5f, 13f); lineTo(8.5f, 19f) }
    val gear = line("Gear") { // sliders
        circle(6f, 6f, 1.6f); circle(12f, 6f, 1.6f); circle(18f, 6f, 1.6f); circle(6f, 18f, 1.6f); circle(12f, 18f, 1.6f)
        // The stems span 7.6 to 16.4, which is 6 ± 1.6 and 18 − 1.6, so they end on the circle
        // rims. The x = 18 stem stops at 12 and turns left to x = 6 instead of reaching a bottom
        // circle.
        moveTo(6f, 7.6f); verticalLineTo(16.4f); moveTo(12f, 7.6f); verticalLineTo(16.4f); moveTo(18f, 7.6f); verticalLineTo(12f); horizontalLineTo(6f)
    }
    val fuel = line("Fuel") {
        // Radius-1 arcs round the two top corners of the pump body, which spans x 5 to 14 down to
        // y = 20.
        moveTo(5f, 20f); verticalLineTo(5f); arcToRelative(1f, 1f, 0f, false, true, 1f, -1f); horizontalLineTo(13f); arcToRelative(1f, 1f, 0f, false, true, 1f, 1f); verticalLineTo(20f)
        // The base runs 1.5 past each side of the body, and the short bar at y = 8 marks the
        // gauge.
        moveTo(3.5f, 20f); horizontalLineTo(15.5f); moveTo(7f, 8f); horizontalLineTo(12f)
        // The hose leaves the body at (14,10). Its lower arc has a chord of 3 and radius 1.5, so
        // it is a half circle that turns the hose back up at x = 20.5.
        moveTo(14f, 10f); horizontalLineTo(16f); arcToRelative(1.5f, 1.5f, 0f, false, true, 1.5f, 1.5f); verticalLineTo(16f); arcToRelative(1.5f, 1.5f, 0f, false, false, 3f, 0f); verticalLineTo(8f); lineTo(18f, 5.5f)
    }
    val bolt = line("Bolt") { moveTo(13f, 3f); lineTo(5f, 13.5f); horizontalLineTo(11.5f); lineTo(10.5f, 21f); lineTo(19f, 10.5f); horizontalLineTo(12.5f); close() }
    val bike = line("Bike") {
        circle(5.5f, 16f, 3.5f); circle(18.5f, 16f, 3.5f)
        // The frame runs from the rear hub (5.5,16) up to (9,9.5), along to 14, then down to the
        // front hub (18.5,16).
        moveTo(5.5f, 16f); lineTo(9f, 9.5f); horizontalLineTo(14f); lineTo(18.5f, 16f)
        // This stroke runs from the seat joint to the crank at (12,16) and back to the rear hub,
        // closing the rear triangle.
        moveTo(9f, 9.5f); lineTo(12f, 16f); horizontalLineTo(5.5f)
        moveTo(14f, 9.5f); lineTo(13f, 6f); horizontalLineTo(16f)
    }
    val car = line("Car") {
        // The outline runs up from y 16.5 to the 12.5 belt line, then up the slanted pillars to
        // the roof. Radius-1.5 arcs soften the roof corners between x 7.3 and 16.7.
        moveTo(3.5f, 16.5f); verticalLineTo(12.5f); lineTo(6f, 7.5f); arcToRelative(1.5f, 1.5f, 0f, false, true, 1.3f, -0.8f); horizontalLineTo(16.7f); arcToRelative(1.5f, 1.5f, 0f, false, true, 1.3f, 0.8f); lineTo(20.5f, 12.5f); verticalLineTo(16.5f); close()
        // The 0.6-radius circles at y = 14.5 are the headlights. The short verticals from 16.5 to
        // 19 are the wheels.
        moveTo(3.5f, 12.5f); horizontalLineTo(20.5f); moveTo(5f, 16.5f); verticalLineTo(19f); moveTo(19f, 16.5f); verticalLineTo(19f); circle(7.5f, 14.5f, 0.6f); circle(16.5f, 14.5f, 0.6f)
    }
    val comfort = line("Comfort") {
        // Unlike car, the roof corners use curveToRelative. The rear steps out from (19.5,12.5) to
        // (21.5,13.3) before dropping.
        moveTo(2.5f, 16.5f); verticalLineTo(13f); lineTo(5.5f, 9f); curveToRelative(0.4f, -0.5f, 0.9f, -0.8f, 1.5f, -0.8f); horizontalLineTo(15f); curveToRelative(0.7f, 0f, 1.3f, 0.3f, 1.7f, 0.8f); lineTo(19.5f, 12.5f); lineTo(21.5f, 13.3f); verticalLineTo(16.5f); close()
        // The window line reuses two body vertices, (5.5,9) and (19.5,12.5). The wheels, centred
        // at y = 17 with radius 1.8, hang 2.3 below the body's bottom edge at 16.5.
        moveTo(5.5f, 9f); lineTo(19.5f, 12.5f); circle(7f, 17f, 1.8f); circle(17f, 17f, 1.8f)
    }
    val van = line("Van") {
        moveTo(2.5f, 17f); verticalLineTo(7f); arcToRelative(1f, 1f, 0f, false, true, 1f, -1f); horizontalLineTo(15f); lineTo(20.5f, 11f); verticalLineTo(17f); close()
        // The vertical at x = 15 splits the cab from the body, and x 6.5 and 10.5 divide the side
        // windows. The wheel centres at y 17.5 sit just below the body's bottom edge.
        moveTo(15f, 6f); verticalLineTo(11f); horizontalLineTo(20.5f); moveTo(6.5f, 6f); verticalLineTo(11f); moveTo(10.5f, 6f); verticalLineTo(11f); moveTo(2.5f, 11f); horizontalLineTo(15f); circle(7f, 17.5f, 1.8f); circle(16.5f, 17.5f, 1.8f)
    }
    /**
     * The side spokes end at x 10 and 14, the hub's edges (12 ± 2). The bottom spoke runs from the
     * hub edge at 14 to the rim at 20.5 (12 + 8.5).
     */
    val wheel = line("Wheel") { circle(12f, 12f, 8.5f); circle(12f, 12f, 2f); moveTo(3.8f, 10.5f); curveToRelative(3f, 1f, 5f, 1.3f, 6.2f, 1.5f); moveTo(20.2f, 10.5f); curveToRelative(-3f, 1f, -5f, 1.3f, -6.2f, 1.5f); moveTo(12f, 14f); verticalLineTo(20.5f) }
    val wallet = line("Wallet") {
        // Three corners get radius-2 arcs, but close() returns straight to (4,7), so the top-left
        // corner stays square.
        moveTo(4f, 7f); horizontalLineTo(18f); arcToRelative(2f, 2f, 0f, false, true, 2f, 2f); verticalLineTo(18f); arcToRelative(2f, 2f, 0f, false, true, -2f, 2f); horizontalLineTo(6f); arcToRelative(2f, 2f, 0f, false, true, -2f, -2f); close()
        // The clasp arc has a chord of 3 and radius 1.5, making a half circle from (16,11.5) to
        // (16,14.5).
        moveTo(4f, 7f); lineTo(15f, 3.5f); verticalLineTo(7f); moveTo(20f, 11.5f); horizontalLineTo(16f); arcToRelative(1.5f, 1.5f, 0f, false, false, 0f, 3f); horizontalLineTo(20f)
    }
    val key = line("Key") {
        circle(7.5f, 15.5f, 4f)
        // Both teeth start on the shaft line, where x + y = 23, and run at right angles to it.
        moveTo(10.5f, 12.5f); lineTo(19f, 4f); moveTo(16f, 7f); lineTo(18.5f, 9.5f); moveTo(13.5f, 9.5f); lineTo(15.5f, 11.5f)
    }
    val calendar = line("Calendar") {
        moveTo(4f, 6f); horizontalLineTo(20f); verticalLineTo(20f); horizontalLineTo(4f); close()
        // The two ring marks run from 3.5 to 7.5, so they cross the page's top edge at y = 6.
        moveTo(4f, 10f); horizontalLineTo(20f); moveTo(8f, 3.5f); verticalLineTo(7.5f); moveTo(16f, 3.5f); verticalLineTo(7.5f)
    }
    val share = line("Share") {
        circle(18f, 5.5f, 2.3f); circle(6f, 12f, 2.3f); circle(18f, 18.5f, 2.3f)
        // Each connector ends within about 0.1 of a node's 2.3 rim. For example, (8,11) is about
        // 2.24 from (6,12).
        moveTo(8f, 11f); lineTo(16f, 6.7f); moveTo(8f, 13f); lineTo(16f, 17.3f)
    }
    /**
     * The notch vertex (11,13) turns the closed four-point shape into an arrowhead.
     */
    val navigate = line("Navigate") { moveTo(4f, 11f); lineTo(20f, 4f); lineTo(13f, 20f); lineTo(11f, 13f); close() }
    val trash = line("Trash") {
        moveTo(4.5f, 7f); horizontalLineTo(19.5f)
        moveTo(9.5f, 7f); verticalLineTo(4.5f); horizontalLineTo(14.5f); verticalLineTo(7f)
        // The bin tapers from 11 wide at the top (6.5 to 17.5) to 9 wide at the bottom (7.5 to
        // 16.5).
        moveTo(6.5f, 7f); lineTo(7.5f, 20f); horizontalLineTo(16.5f); lineTo(17.5f, 7f)
    }
    val photo = line("Photo") {
        moveTo(3.5f, 5.5f); horizontalLineTo(20.5f); verticalLineTo(18.5f); horizontalLineTo(3.5f); close()
        circle(8.5f, 10f, 1.6f)
        // The ridge polyline begins and ends on the frame sides, at x 3.5 and 20.5.
        moveTo(3.5f, 16f); lineTo(9f, 12.5f); lineTo(13f, 15.5f); lineTo(16f, 13f); lineTo(20.5f, 16.5f)
    }
    val shield = line("Shield") {
        // The two curves meet at the bottom point (12,21), 19.5 − 7.5 across and 11.5 + 9.5 down,
        // and then return to x = 4.5.
        moveTo(12f, 3f); lineTo(19.5f, 6f); verticalLineTo(11.5f); curveToRelative(0f, 4.5f, -3f, 8f, -7.5f, 9.5f); curveToRelative(-4.5f, -1.5f, -7.5f, -5f, -7.5f, -9.5f); verticalLineTo(6f); close()
        moveTo(8.5f, 12f); lineTo(11f, 14.5f); lineTo(15.5f, 9.5f)
    }
    val cash = line("Cash") {
        moveTo(2.5f, 6.5f); horizontalLineTo(21.5f); verticalLineTo(17.5f); horizontalLineTo(2.5f); close()
        // The two 0.1-long marks mirror each other through the centre (12,12): 12 ± 6.5 across and
        // 12 ± 2.5 down.
        circle(12f, 12f, 2.6f); moveTo(5.5f, 9.5f); verticalLineTo(9.6f); moveTo(18.5f, 14.4f); verticalLineTo(14.5f)
    }
    val qr = line("Qr") {
        moveTo(4f, 4f); horizontalLineTo(10f); verticalLineTo(10f); horizontalLineTo(4f); close()
        moveTo(14f, 4f); horizontalLineTo(20f); verticalLineTo(10f); horizontalLineTo(14f); close()
        moveTo(4f, 14f); horizontalLineTo(10f); verticalLineTo(20f); horizontalLineTo(4f); close()
        // Three 6-unit squares fill three corners, while the lower-right quadrant is drawn only as
        // short strokes.
        moveTo(14f, 14f); horizontalLineTo(16.5f); moveTo(19.5f, 14f); horizontalLineTo(20f); verticalLineTo(16.5f)
        // The 0.1-unit stroke at (17,17) is a dot.
        moveTo(14f, 17f); verticalLineTo(20f); horizontalLineTo(20f); moveTo(17f, 17f); horizontalLineTo(17.1f)
    }
    val note = line("Note") {
        moveTo(5f, 4f); horizontalLineTo(19f); verticalLineTo(15f); lineTo(14f, 20f); horizontalLineTo(5f); close()
        // The fold flap redraws the cut corner from (14,20) to (19,15). The text lines below are 7
        // and 4 units long.
        moveTo(14f, 20f); verticalLineTo(15f); horizontalLineTo(19f); moveTo(8.5f, 9f); horizontalLineTo(15.5f); moveTo(8.5f, 12f); horizontalLineTo(12.5f)
    }
    /**
     * The outer arc (radius 8) and the inner arc (radius 6.5) join the same two points,
     * (19.5,14.5) and (9.5,4.5). Their flags are opposite, so the inner arc cuts back in and
     * leaves a crescent.
     */
    val moon = line("Moon") { moveTo(19.5f, 14.5f); arcToRelative(8f, 8f, 0f, true, true, -10f, -10f); arcToRelative(6.5f, 6.5f, 0f, false, false, 10f, 10f); close() }
    /**
     * The arrowhead's corner is the line's end point (20.5,7), with two 5-unit arms.
     */
    val trend = line("Trend") { moveTo(3.5f, 17f); lineTo(9.5f, 11f); lineTo(13f, 14.5f); lineTo(20.5f, 7f); moveTo(15.5f, 7f); horizontalLineTo(20.5f); verticalLineTo(12f) }
    /**
     * The chord from x 7 to 17 is 10, shorter than the diameter of 15. With the large-arc flag
     * set, the arc sweeps below and leaves the top open for the stem.
     */
    val power = line("Power") { moveTo(12f, 3.5f); verticalLineTo(11.5f); moveTo(7f, 6.5f); arcToRelative(7.5f, 7.5f, 0f, true, false, 10f, 0f) }
    val route = line("Route") {
        circle(6f, 18f, 2.2f); circle(18f, 6f, 2.2f)
        // The path starts at 8.2 (6 + 2.2) and ends at 15.8 (18 − 2.2), on the two rims. Each
        // radius-3 arc has a chord of 6, so it is a half circle, and the two steps move the path
        // from y 18 to 12 to 6.
        moveTo(8.2f, 18f); horizontalLineTo(15f); arcToRelative(3f, 3f, 0f, false, false, 0f, -6f); horizontalLineTo(9f); arcToRelative(3f, 3f, 0f, false, true, 0f, -6f); horizontalLineTo(15.8f)
    }
    val star = solid("Star") {
        // The ten points alternate between outer tips and inner corners, starting at the top and
        // going clockwise.
        moveTo(12f, 2.8f); lineTo(14.8f, 8.7f); lineTo(21.2f, 9.4f); lineTo(16.4f, 13.8f); lineTo(17.7f, 20.2f); lineTo(12f, 17f); lineTo(6.3f, 20.2f); lineTo(7.6f, 13.8f); lineTo(2.8f, 9.4f); lineTo(9.2f, 8.7f); close()
    }
    /**
     * Points follow the same order as [star], so the nth point of each pairs up. The bottom inner
     * point (12,17) is the same in both.
     */
    val starLine = line("StarLine") { // outline star
        // Vertices sit slightly inside those of [star], e.g. the top is at 3.2 instead of 2.8 and
        // the right tip at 20.8 instead of 21.2. Keep the two point lists in step when reshaping
        // either.
        moveTo(12f, 3.2f); lineTo(14.6f, 8.9f); lineTo(20.8f, 9.6f); lineTo(16.2f, 13.9f); lineTo(17.4f, 20f); lineTo(12f, 17f); lineTo(6.6f, 20f); lineTo(7.8f, 13.9f); lineTo(3.2f, 9.6f); lineTo(9.4f, 8.9f); close()
    }
    val pause = line("Pause") { moveTo(9f, 5f); verticalLineTo(19f); moveTo(15f, 5f); verticalLineTo(19f) }
    /**
     * The tip at y = 12 is the mean of 4.5 and 19.5, which centres the triangle vertically.
     */
    val play = line("Play") { moveTo(7f, 4.5f); lineTo(19f, 12f); lineTo(7f, 19.5f); close() }
    /**
     * The wheels, at y 17.5 with radius 1.8, straddle the bottom edge at 16.5.
     */
    val truck = line("Truck") { moveTo(2.5f, 6f); horizontalLineTo(14f); verticalLineTo(16.5f); horizontalLineTo(2.5f); close(); moveTo(14f, 9.5f); horizontalLineTo(18f); lineTo(21.5f, 13f); verticalLineTo(16.5f); horizontalLineTo(14f); circle(6.5f, 17.5f, 1.8f); circle(17.5f, 17.5f, 1.8f) }
    val keyboard = line("Keyboard") {
        moveTo(3f, 6.5f); horizontalLineTo(21f); verticalLineTo(17.5f); horizontalLineTo(3f); close()
        // key marks are 0.1-unit dots, like those in [cash]. Only the bottom row is a real bar (8
        // to 16).
        moveTo(6.5f, 10f); horizontalLineTo(6.6f); moveTo(10f, 10f); horizontalLineTo(10.1f); moveTo(13.5f, 10f); horizontalLineTo(13.6f); moveTo(17f, 10f); horizontalLineTo(17.1f); moveTo(8f, 14f); horizontalLineTo(16f)
    }
    /**
     * The dot over the stem spans 7.5 to 7.6, a stroke-only mark like the ones in [cash].
     */
    val info = line("Info") { circle(12f, 12f, 8.5f); moveTo(12f, 11f); verticalLineTo(16.5f); moveTo(12f, 7.5f); verticalLineTo(7.6f) }
    /**
     * Each shaft is 14.5 long, and each head's arms reach back 3.5 from its tip: (18.5,8) for the
     * top arrow and (5.5,16) for the bottom.
     */
    val swap = line("Swap") { moveTo(4f, 8f); horizontalLineTo(18.5f); moveTo(15f, 4.5f); lineTo(18.5f, 8f); lineTo(15f, 11.5f); moveTo(20f, 16f); horizontalLineTo(5.5f); moveTo(9f, 12.5f); lineTo(5.5f, 16f); lineTo(9f, 19.5f) }

    // ---- KYC step illustrations ------------------------
    val camera = line("Camera") {
        // All four body corners use radius-1.5 arcs, and the viewfinder hump rises from y 7 to 4.5
        // between x 8 and 16.
        moveTo(3.5f, 8.5f); arcToRelative(1.5f, 1.5f, 0f, false, true, 1.5f, -1.5f); horizontalLineTo(8f); lineTo(9.5f, 4.5f); horizontalLineTo(14.5f); lineTo(16f, 7f); horizontalLineTo(19f); arcToRelative(1.5f, 1.5f, 0f, false, true, 1.5f, 1.5f); verticalLineTo(18f); arcToRelative(1.5f, 1.5f, 0f, false, true, -1.5f, 1.5f); horizontalLineTo(5f); arcToRelative(1.5f, 1.5f, 0f, false, true, -1.5f, -1.5f); close()
        circle(12f, 13f, 3.6f)
    }
    val idCard = line("IdCard") {
        moveTo(3f, 5.5f); horizontalLineTo(21f); verticalLineTo(18.5f); horizontalLineTo(3f); close()
        circle(8.5f, 10.5f, 2f)
        // The shoulders start at y 15.5 and rise to 13.1, just below the portrait circle's bottom
        // at 12.5.
        moveTo(5.5f, 15.5f); curveToRelative(0.6f, -1.6f, 1.7f, -2.4f, 3f, -2.4f); curveToRelative(1.3f, 0f, 2.4f, 0.8f, 3f, 2.4f)
        moveTo(14f, 9.5f); horizontalLineTo(18.5f)
        moveTo(14f, 12.5f); horizontalLineTo(18.5f)
        // The last text line stops at 17 instead of 18.5.
        moveTo(14f, 15.5f); horizontalLineTo(17f)
    }
    val book = line("Book") {
        // The final arc has a chord of 3 and radius 1.5, so it is a half circle that curls the
        // page base from (7,17) to (7,20).
        moveTo(5.5f, 18.5f); verticalLineTo(5.5f); arcToRelative(1.5f, 1.5f, 0f, false, true, 1.5f, -1.5f); horizontalLineTo(18.5f); verticalLineTo(17f); horizontalLineTo(7f); arcToRelative(1.5f, 1.5f, 0f, false, false, 0f, 3f); horizontalLineTo(18.5f)
        moveTo(9f, 8f); horizontalLineTo(15f); moveTo(9f, 11f); horizontalLineTo(13.5f)
    }
    val lock = line("Lock") {
        moveTo(5.5f, 10.5f); horizontalLineTo(18.5f); verticalLineTo(20f); horizontalLineTo(5.5f); close()
        // The shackle arc has a chord of 8 and radius 4, so it is a half circle over x 8 to 16.
        moveTo(8f, 10.5f); verticalLineTo(7.5f); arcToRelative(4f, 4f, 0f, false, true, 8f, 0f); verticalLineTo(10.5f)
        moveTo(12f, 14f); verticalLineTo(16.5f)
    }
    val alert = line("Alert") {
        moveTo(12f, 4f); lineTo(21f, 19.5f); horizontalLineTo(3f); close()
        // The 0.1-long stroke at y = 17 is the dot below the 4.5-unit bar.
        moveTo(12f, 10f); verticalLineTo(14.5f); moveTo(12f, 17f); verticalLineTo(17.1f)
    }
    val home = line("Home") {
        moveTo(3.5f, 11f); lineTo(12f, 4f); lineTo(20.5f, 11f)
        moveTo(6f, 9.5f); verticalLineTo(19.5f); horizontalLineTo(18f); verticalLineTo(9.5f)
        // The door is 4 wide and 5 tall and shares the wall's bottom at 19.5.
        moveTo(10f, 19.5f); verticalLineTo(14.5f); horizontalLineTo(14f); verticalLineTo(19.5f)
    }
    val doc = line("Doc") {
        moveTo(6f, 3.5f); horizontalLineTo(14f); lineTo(18.5f, 8f); verticalLineTo(20.5f); horizontalLineTo(6f); close()
        // The flap redraws the 4.5-unit folded corner from (14,3.5) to (18.5,8).
        moveTo(14f, 3.5f); verticalLineTo(8f); horizontalLineTo(18.5f)
        moveTo(9f, 12.5f); horizontalLineTo(15.5f); moveTo(9f, 16f); horizontalLineTo(15.5f)
    }
    val selfie = line("Selfie") {
        moveTo(4f, 8f); verticalLineTo(5.5f); arcToRelative(1.5f, 1.5f, 0f, false, true, 1.5f, -1.5f); horizontalLineTo(8f)
        moveTo(16f, 4f); horizontalLineTo(18.5f); arcToRelative(1.5f, 1.5f, 0f, false, true, 1.5f, 1.5f); verticalLineTo(8f)
        moveTo(20f, 16f); verticalLineTo(18.5f); arcToRelative(1.5f, 1.5f, 0f, false, true, -1.5f, 1.5f); horizontalLineTo(16f)
        // Each of the four brackets has 2.5-unit arms and a radius-1.5 corner, leaving the middle
        // of every side, from 8 to 16, open.
        moveTo(8f, 20f); horizontalLineTo(5.5f); arcToRelative(1.5f, 1.5f, 0f, false, true, -1.5f, -1.5f); verticalLineTo(16f)
        circle(12f, 10.5f, 2.8f)
        moveTo(7.5f, 17f); curveToRelative(0.9f, -2f, 2.5f, -3f, 4.5f, -3f); curveToRelative(2f, 0f, 3.6f, 1f, 4.5f, 3f)
    }
    val holdId = line("HoldId") {
        circle(8f, 8f, 3f)
        moveTo(2.5f, 19.5f); curveToRelative(0.8f, -3.2f, 2.9f, -5f, 5.5f, -5f); curveToRelative(1.2f, 0f, 2.3f, 0.4f, 3.1f, 1.1f)
        moveTo(13.5f, 10.5f); horizontalLineTo(21.5f); verticalLineTo(16.5f); horizontalLineTo(13.5f); close()
        // The shoulder curve ends at (11.1,15.6), short of the card's left edge at 13.5, so the
        // arm and card do not touch.
        moveTo(15.5f, 12.8f); horizontalLineTo(19.5f); moveTo(15.5f, 14.5f); horizontalLineTo(18f)
    }

    /** KYC document-kind icon. Defaults to user. */
    fun forDocKind(k: String): ImageVector = when (k) {
        "id_front", "id_back" -> idCard
        "selfie" -> selfie
        "id_selfie" -> holdId
        "vehicle_photo" -> photo
        "bluebook" -> book
        "insurance" -> shield
        "licence_front", "licence_back" -> wheel
        "profile" -> note
        else -> user
    }

    /** Ride-class icon. Defaults to car. */
    fun forRideClass(c: String): ImageVector = when (c) {
        "bike" -> bike
        "auto" -> wheel
        "ev" -> bolt
        "comfort" -> comfort
        "xl" -> van
        "manual" -> wheel
        else -> car
    }

    /** car-class icon (jeep reuses comfort). Defaults to car. */
    fun forCarClass(c: String): ImageVector = when (c) {
        "bike" -> bike
        "ev" -> bolt
        "suv" -> comfort
        "van" -> van
        "jeep" -> comfort
        else -> car
    }
}
