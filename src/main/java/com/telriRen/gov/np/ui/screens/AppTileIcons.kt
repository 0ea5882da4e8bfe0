/*
 * Defines the tile icons as properties of one object, each made by passing a block of path
 * commands to the icon helper, which puts them on a 24-by-24 viewport and strokes them without
 * fill. Coordinates are viewport units, so a shape scales with whatever size the icon is drawn at.
 * With no fill, open subpaths show only as lines, and close() just adds the last segment back to
 * the subpath's start.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Flat line icons for the app tiles, drawn at 24dp with a white stroke
 * and no fill using Compose's vector DSL. Shapes are deliberately
 * simple and geometric: one path (or a few) per icon.
 *
 * Pure data (no @Composable). Every vector is built once when the
 * object is initialised and then re-used.
 */
object AppTileIcons {

    /**
     * Cart outline is one open polyline: handle at (4,5) to (6,5), down to the base at y=17, up to
     * the rim at y=9, then back left to x=8.
     */
    val Groceries: ImageVector =
        // Shopping cart
        icon("Groceries") {
            // cart body
            moveTo(4f, 5f); horizontalLineTo(6f); lineTo(8f, 17f); horizontalLineTo(19f); lineTo(21f, 9f); horizontalLineTo(8f)
            // wheels
            moveTo(10f, 20f); moveToRelative(-1.3f, 0f); arcToRelative(1.3f, 1.3f, 0f, true, false, 2.6f, 0f); arcToRelative(1.3f, 1.3f, 0f, true, false, -2.6f, 0f)
            // Circle pattern used throughout: move to the centre, step left by the radius, then
            // draw two half arcs of one diameter each. Here the centre is (18,20) and r=1.3, so
            // the arcs run from (16.7,20) to (19.3,20) and back.
            moveTo(18f, 20f); moveToRelative(-1.3f, 0f); arcToRelative(1.3f, 1.3f, 0f, true, false, 2.6f, 0f); arcToRelative(1.3f, 1.3f, 0f, true, false, -2.6f, 0f)
        }

    val Marketplace: ImageVector =
        // Shopping bag
        icon("Marketplace") {
            // Closed band for the bag's rim, 16 wide at y=8 and narrowing to 14 at y=11.
            moveTo(4f, 8f); horizontalLineTo(20f); lineTo(19f, 11f); horizontalLineTo(5f); close()
            moveTo(6f, 11f); verticalLineTo(20f); horizontalLineTo(18f); verticalLineTo(11f)
            // Handle: a radius-3 arc whose 6-unit chord makes an exact half circle, joining two
            // straight sides from y=11 to y=6.
            moveTo(9f, 11f); verticalLineTo(6f); arcToRelative(3f, 3f, 0f, false, true, 6f, 0f); verticalLineTo(11f)
        }

    val Places: ImageVector =
        // Destination pin
        icon("Places") {
            // Pin: a curve from the tip at (12,21) up to (4,9), a radius-8 arc over a 16-unit
            // chord (a half circle) to (20,9), then a mirrored curve back to the tip.
            moveTo(12f, 21f); curveToRelative(-4f, -5f, -8f, -8f, -8f, -12f); arcToRelative(8f, 8f, 0f, false, true, 16f, 0f); curveToRelative(0f, 4f, -4f, 7f, -8f, 12f); close()
            moveTo(12f, 9f); moveToRelative(-3f, 0f); arcToRelative(3f, 3f, 0f, true, false, 6f, 0f); arcToRelative(3f, 3f, 0f, true, false, -6f, 0f)
        }

    val Hotels: ImageVector =
        // Building
        icon("Hotels") {
            // Tall block at x 3 to 8, a ground line at y=20, then a lower wing from y=10 out to
            // x=21.
            moveTo(3f, 20f); verticalLineTo(6f); horizontalLineTo(8f); verticalLineTo(20f); moveTo(3f, 20f); horizontalLineTo(21f); moveTo(8f, 20f); verticalLineTo(10f); horizontalLineTo(21f); verticalLineTo(20f)
            moveTo(11f, 14f); horizontalLineTo(13f); moveTo(15f, 14f); horizontalLineTo(17f)
        }

    val Flights: ImageVector =
        // Airplane
        icon("Flights") {
            moveTo(10f, 15f); lineTo(3.5f, 12.5f); lineTo(3f, 14f); lineTo(9.5f, 17f); lineTo(14.5f, 22f); lineTo(16f, 21.5f); lineTo(14f, 15f); lineTo(18.5f, 10.5f)
            // The small arc rounds the nose before the path returns along the lower wing to
            // (10,15).
            arcToRelative(1.6f, 1.6f, 0f, false, false, -2.3f, -2.3f); lineTo(11.7f, 12.7f); lineTo(5.2f, 10.7f); lineTo(4.2f, 11.7f); lineTo(10f, 15f); close()
        }

    val Docs: ImageVector =
        // Page with lines
        icon("Docs") {
            // Page outline with its top-right corner cut diagonally from (14,3) to (19,8); the
            // next line draws the fold.
            moveTo(6f, 3f); horizontalLineTo(14f); lineTo(19f, 8f); verticalLineTo(21f); horizontalLineTo(6f); close()
            moveTo(14f, 3f); verticalLineTo(8f); horizontalLineTo(19f)
            moveTo(9f, 13f); horizontalLineTo(16f); moveTo(9f, 16f); horizontalLineTo(16f); moveTo(9f, 19f); horizontalLineTo(14f)
        }

    val Wallet: ImageVector =
        icon("Wallet") {
            moveTo(4f, 8f); horizontalLineTo(20f); verticalLineTo(19f); horizontalLineTo(4f); close()
            moveTo(4f, 8f); verticalLineTo(6f); horizontalLineTo(17f); verticalLineTo(8f)
            moveTo(16f, 13f); moveToRelative(-1.5f, 0f); arcToRelative(1.5f, 1.5f, 0f, true, false, 3f, 0f); arcToRelative(1.5f, 1.5f, 0f, true, false, -3f, 0f)
        }

    val Card: ImageVector =
        icon("Card") {
            moveTo(3f, 6f); horizontalLineTo(21f); verticalLineTo(18f); horizontalLineTo(3f); close()
            moveTo(3f, 10f); horizontalLineTo(21f)
            moveTo(6f, 15f); horizontalLineTo(10f)
        }

    val Transfer: ImageVector =
        icon("Transfer") {
            // Each arrowhead is two separate strokes from the tip at (18,8); the second row
            // mirrors this pointing left from (6,16).
            moveTo(6f, 8f); horizontalLineTo(18f); moveTo(18f, 8f); lineTo(15f, 5f); moveTo(18f, 8f); lineTo(15f, 11f)
            moveTo(18f, 16f); horizontalLineTo(6f); moveTo(6f, 16f); lineTo(9f, 13f); moveTo(6f, 16f); lineTo(9f, 19f)
        }

    val IdCard: ImageVector =
        icon("IdCard") {
            moveTo(3f, 6f); horizontalLineTo(21f); verticalLineTo(19f); horizontalLineTo(3f); close()
            moveTo(8f, 13f); moveToRelative(-2f, 0f); arcToRelative(2f, 2f, 0f, true, false, 4f, 0f); arcToRelative(2f, 2f, 0f, true, false, -4f, 0f)
            // Shoulders: two curves from (5,17) up to (8,14) and down to (11,17), under the
            // radius-2 head centred at (8,13).
            moveTo(5f, 17f); curveToRelative(0.5f, -2f, 2f, -3f, 3f, -3f); curveToRelative(1f, 0f, 2.5f, 1f, 3f, 3f)
            moveTo(13f, 10f); horizontalLineTo(19f)
            moveTo(13f, 13f); horizontalLineTo(19f)
            moveTo(13f, 16f); horizontalLineTo(17f)
        }

    val Receipt: ImageVector =
        icon("Receipt") {
            moveTo(5f, 3f); horizontalLineTo(19f); verticalLineTo(21f); lineTo(17f, 19f)
            // The bottom edge zigzags between y=19 and y=21 every 2 units back to x=5, and close()
            // then draws the left side up to (5,3).
            lineTo(15f, 21f); lineTo(13f, 19f); lineTo(11f, 21f); lineTo(9f, 19f); lineTo(7f, 21f); lineTo(5f, 19f); close()
            moveTo(8f, 8f); horizontalLineTo(16f)
            moveTo(8f, 12f); horizontalLineTo(16f)
            moveTo(8f, 16f); horizontalLineTo(13f)
        }

    val Car: ImageVector =
        icon("Car") {
            moveTo(4f, 14f); horizontalLineTo(20f); lineTo(18f, 9f); horizontalLineTo(6f); close()
            moveTo(4f, 14f); verticalLineTo(17f); horizontalLineTo(6f)
            moveTo(20f, 14f); verticalLineTo(17f); horizontalLineTo(18f)
            // Wheels of radius 1.5 centred at y=17.5, so they hang below the body's bottom at
            // y=17.
            moveTo(8f, 17.5f); moveToRelative(-1.5f, 0f); arcToRelative(1.5f, 1.5f, 0f, true, false, 3f, 0f); arcToRelative(1.5f, 1.5f, 0f, true, false, -3f, 0f)
            moveTo(16f, 17.5f); moveToRelative(-1.5f, 0f); arcToRelative(1.5f, 1.5f, 0f, true, false, 3f, 0f); arcToRelative(1.5f, 1.5f, 0f, true, false, -3f, 0f)
        }

    val Bolt: ImageVector =
        icon("Bolt") {
            moveTo(13f, 2f); lineTo(5f, 14f); horizontalLineTo(11f); lineTo(9f, 22f); lineTo(19f, 10f); horizontalLineTo(13f); close()
        }

    val Drop: ImageVector =
        icon("Drop") {
            // A radius-6 arc over a 12-unit chord forms the round bottom, between curves that meet
            // at the point (12,3).
            moveTo(12f, 3f); curveToRelative(-3f, 5f, -6f, 8f, -6f, 12f); arcToRelative(6f, 6f, 0f, false, false, 12f, 0f); curveToRelative(0f, -4f, -3f, -7f, -6f, -12f); close()
        }

    val Calendar: ImageVector =
        icon("Calendar") {
            moveTo(4f, 6f); horizontalLineTo(20f); verticalLineTo(20f); horizontalLineTo(4f); close()
            moveTo(4f, 10f); horizontalLineTo(20f)
            // Binder rings span y 4 to 8, crossing the box's top edge at y=6.
            moveTo(8f, 4f); verticalLineTo(8f)
            moveTo(16f, 4f); verticalLineTo(8f)
        }
}
