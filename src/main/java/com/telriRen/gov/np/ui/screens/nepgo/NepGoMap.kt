package com.telriRen.gov.np.ui.screens.nepgo

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * Process-wide flag, so the osmdroid configuration is loaded only once per process.
 */
private var osmReady = false
internal fun ensureOsm(ctx: Context) {
    if (osmReady) return
    Configuration.getInstance().apply {
        load(ctx, ctx.getSharedPreferences("nepgo_osm", Context.MODE_PRIVATE))
        // OSM tile servers require a descriptive User-Agent.
        userAgentValue = "DigiNepal-NepGo/1.0.23 (Android; ${ctx.packageName})"
        val base = File(ctx.cacheDir, "osmdroid")
        osmdroidBasePath = base
        osmdroidTileCache = File(base, "tiles")
    }
    osmReady = true
}

val KATHMANDU = GeoPoint(27.7172, 85.3240)

private val pinCache = HashMap<PinKind, BitmapDrawable>()

/**
 * A live OpenStreetMap view. [pins] are drawn as styled markers; [route] draws a line between two
 * points; [onTap] receives coordinates when the map is tapped. [tag] forces a recenter when changed.
 */
@Composable
fun NepGoMap(
    modifier: Modifier,
    pins: List<MapPin>,
    route: Pair<GeoPoint, GeoPoint>? = null,
    tag: Any? = null,
    onTap: ((lat: Double, lng: Double) -> Unit)? = null,
) {
    val ctx = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val tapRef = rememberUpdatedState(onTap)

    val map = remember {
        // The application context is used so the process-wide configuration never holds on to an
        // Activity.
        ensureOsm(ctx.applicationContext)
        MapView(ctx).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            // Scale tiles to the screen density and cap zoom both ways.
            setTilesScaledToDpi(true)
            minZoomLevel = 5.0
            maxZoomLevel = 19.0
            controller.setZoom(14.0)
            controller.setCenter(KATHMANDU)
            setBackgroundColor(0xFFF2EFE8.toInt())
        }
    }

    // Forward taps to the latest callback via a map-events overlay.
    val tapOverlay = remember {
        MapEventsOverlay(object : MapEventsReceiver {
            override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                // With no callback set, the tap is left unconsumed.
                val cb = tapRef.value ?: return false
                cb(p.latitude, p.longitude); return true
            }
            override fun longPressHelper(p: GeoPoint): Boolean = false
        })
    }

    // Lifecycle: osmdroid needs onResume/onPause to load/pause tiles.
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e ->
            when (e) { Lifecycle.Event.ON_RESUME -> map.onResume(); Lifecycle.Event.ON_PAUSE -> map.onPause(); else -> {} }
        }
        lifecycle.addObserver(obs); map.onResume()
        // onDetach releases the view's tile resources once this composable leaves composition.
        onDispose { lifecycle.removeObserver(obs); map.onPause(); map.onDetach() }
    }

    AndroidView(
        factory = { map },
        modifier = modifier,
        update = { mv ->
            mv.overlays.clear()
            mv.overlays.add(tapOverlay)

            route?.let { (a, b) ->
                val line = Polyline(mv).apply {
                    setPoints(listOf(a, b))
                    // Dashed straight-line link between the two endpoints.
                    outlinePaint.color = 0xFF1A1A1A.toInt()
                    outlinePaint.strokeWidth = dp(ctx, 4f)
                    outlinePaint.strokeCap = Paint.Cap.ROUND
                    outlinePaint.isAntiAlias = true
                    outlinePaint.pathEffect = DashPathEffect(floatArrayOf(dp(ctx, 10f), dp(ctx, 7f)), 0f)
                    // Returning false lets a tap on the line fall through to the map-tap handler.
                    setOnClickListener { _, _, _ -> false }   // inert — no info window
                }
                mv.overlays.add(line)
            }

            pins.forEach { pin ->
                mv.overlays.add(Marker(mv).apply {
                    position = GeoPoint(pin.lat, pin.lng)
                    icon = pinDrawable(ctx, pin.kind)
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                    // Rotate the driver marker with its GPS heading.
                    pin.heading?.let { if (pin.kind == PinKind.Driver) rotation = -it }
                    // Every pin is inert: no info window popup, and the tap is consumed so no
                    // map-tap fires either.
                    infoWindow = null
                    // Returning true consumes the tap.
                    setOnMarkerClickListener { _, _ -> true }
                })
            }

            // Recenter only when the identity of the content changes.
            if (mv.tag != tag) {
                mv.tag = tag
                val pts = pins.map { GeoPoint(it.lat, it.lng) }
                fun fit() {
                    when {
                        pts.isEmpty() -> {}
                        // Single point: center on it at a fixed street-level zoom.
                        pts.size == 1 -> {
                            mv.controller.setZoom(16.0)
                            mv.controller.animateTo(pts[0])
                        }
                        else -> {
                            val box = BoundingBox.fromGeoPointsSafe(pts)
                            // Add a little breathing room so pins aren't jammed against the edges.
                            val padLat = maxOf((box.latNorth - box.latSouth) * 0.25, 0.002)
                            val padLng = maxOf((box.lonEast - box.lonWest) * 0.25, 0.002)
                            val padded = BoundingBox(
                                box.latNorth + padLat, box.lonEast + padLng,
                                box.latSouth - padLat, box.lonWest - padLng,
                            )
                            // The last argument is a pixel border kept clear inside the viewport
                            // when fitting the box.
                            mv.zoomToBoundingBox(padded, true, dp(ctx, 36f).toInt())
                        }
                    }
                }
                // On first composition the view may have 0 width; defer the fit until it has size.
                if (mv.width == 0) mv.addOnFirstLayoutListener { _, _, _, _, _ -> fit() } else mv.post { fit() }
            }
            mv.invalidate()
        },
    )
}

/** dp→px for stroke/size in the drawn markers & lines. */
private fun dp(ctx: Context, v: Float): Float = v * ctx.resources.displayMetrics.density

private fun pinDrawable(ctx: Context, kind: PinKind): BitmapDrawable {
    // Drawables are cached per kind and shared by every marker of that kind.
    pinCache[kind]?.let { return it }
    val sizeDp = if (kind == PinKind.Driver) 34f else 26f
    // For example, a 34 dp driver pin at density 2.0 becomes a 68 × 68 px bitmap.
    val size = dp(ctx, sizeDp).toInt()
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val p = Paint(Paint.ANTI_ALIAS_FLAG)
    val s = size.toFloat(); val half = s / 2f
    when (kind) {
        PinKind.Me -> {
            p.color = 0x330E5F3D; c.drawCircle(half, half, half, p)
            p.color = 0xFFFFFFFF.toInt(); c.drawCircle(half, half, half * 0.52f, p)
            p.color = 0xFF0E5F3D.toInt(); c.drawCircle(half, half, half * 0.38f, p)
        }
        PinKind.Pickup -> {
            p.color = 0xFFFFFFFF.toInt(); c.drawCircle(half, half, half * 0.9f, p)
            p.color = 0xFF0E5F3D.toInt(); c.drawCircle(half, half, half * 0.68f, p)
            p.color = 0xFFFFFFFF.toInt(); c.drawCircle(half, half, half * 0.26f, p)
        }
        PinKind.Drop -> {
            p.color = 0xFFFFFFFF.toInt(); c.drawRect(RectF(s * 0.1f, s * 0.1f, s * 0.9f, s * 0.9f), p)
            p.color = 0xFF1A1A1A.toInt(); c.drawRect(RectF(s * 0.2f, s * 0.2f, s * 0.8f, s * 0.8f), p)
            p.color = 0xFFFFFFFF.toInt(); c.drawRect(RectF(s * 0.4f, s * 0.4f, s * 0.6f, s * 0.6f), p)
        }
        PinKind.Driver -> {
            p.color = 0xFFFFFFFF.toInt(); c.drawCircle(half, half, half * 0.95f, p)
            p.color = 0xFF1A1A1A.toInt(); c.drawCircle(half, half, half * 0.8f, p)
            p.color = 0xFFFFFFFF.toInt()
            // Arrow pointing up (north); the marker itself is rotated to the heading.
            val arrow = Path().apply {
                moveTo(half, half * 0.45f)
                lineTo(half * 1.42f, half * 1.5f)
                lineTo(half, half * 1.25f)
                lineTo(half * 0.58f, half * 1.5f)
                close()
            }
            c.drawPath(arrow, p)
        }
        PinKind.Car -> {
            p.color = 0xFFFFFFFF.toInt(); c.drawRoundRect(RectF(0f, 0f, s, s), half * 0.4f, half * 0.4f, p)
            p.color = 0xFF0E5F3D.toInt(); c.drawRoundRect(RectF(s * 0.1f, s * 0.1f, s * 0.9f, s * 0.9f), half * 0.3f, half * 0.3f, p)
        }
    }
    return BitmapDrawable(ctx.resources, bmp).also { pinCache[kind] = it }
}

/** Great-circle distance in km (haversine). */
fun haversineKm(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
    val dLat = Math.toRadians(bLat - aLat); val dLng = Math.toRadians(bLng - aLng)
    val h = sin(dLat / 2).let { it * it } +
        cos(Math.toRadians(aLat)) * cos(Math.toRadians(bLat)) * sin(dLng / 2).let { it * it }
    // 12742 km is twice the Earth's mean radius of 6371 km. One degree of latitude gives 12742 ×
    // asin(sin 0.5°) ≈ 111.2 km.
    return 12742.0 * asin(Math.sqrt(h))
}

/** Live location while the app is in use: starts with the last known fix, then updates from the
 *  GPS and network providers. Re-requests when [active] flips (e.g. once location permission is
 *  granted after the screen opened). Stays at the last known fix if permission isn't granted. */
@Composable
fun rememberLiveLocation(active: Boolean): State<Location?> {
    val ctx = LocalContext.current
    val state = remember { mutableStateOf(NgLocation.last(ctx)) }
    DisposableEffect(active) {
        // If the gate is inactive or permission is missing, no updates are registered and the
        // state keeps the last known fix.
        if (!active || !NgLocation.granted(ctx)) return@DisposableEffect onDispose {}
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val listener = LiveLocationListener(state)
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { prov ->
            runCatching { if (lm.isProviderEnabled(prov)) lm.requestLocationUpdates(prov, 3000L, 5f, listener, Looper.getMainLooper()) }
        }
        onDispose { lm.removeUpdates(listener) }
    }
    return state
}

/**
 * Asks for location permission and runs [then] once answered (immediately if already granted).
 */
@Composable
fun rememberLocationGate(): (then: (Boolean) -> Unit) -> Unit {
    val ctx = LocalContext.current
    var pending by remember { mutableStateOf<((Boolean) -> Unit)?>(null) }
    val launcher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions(),
    ) { res -> val ok = res.values.any { it } || NgLocation.granted(ctx); pending?.invoke(ok); pending = null }
    return { then: (Boolean) -> Unit ->
        if (NgLocation.granted(ctx)) then(true) else {
            // Only one callback is held, so a second call made before the answer arrives replaces
            // the first.
            pending = then
            launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }
}

/**
 * Locale.US keeps the decimal separator a dot. Five decimals is about 1.1 m of latitude.
 */
fun coordLabel(lat: Double, lng: Double) = String.format(Locale.US, "%.5f, %.5f", lat, lng)

/** Opens turn-by-turn navigation to (lat,lng). Tries Google Maps navigation first, then a
 *  generic `geo:` intent, then OpenStreetMap directions in the browser. */
fun openNavigation(ctx: Context, lat: Double, lng: Double, label: String?) {
    val candidates = buildList {
        // setPackage restricts this intent to that one app. If the app is absent, startActivity
        // throws and the loop moves on to the next intent.
        add(Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$lat,$lng")).setPackage("com.google.android.apps.maps"))
        add(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng(${Uri.encode(label ?: "Destination")})")))
        // %2C is the encoded comma between latitude and longitude.
        add(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.openstreetmap.org/directions?to=$lat%2C$lng")))
    }
    for (i in candidates) {
        // NEW_TASK is needed because ctx may not be an Activity. Only the first intent that
        // resolves is launched.
        try { ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return } catch (_: ActivityNotFoundException) { /* try next */ }
    }
    Toast.makeText(ctx, "No maps app found for navigation", Toast.LENGTH_SHORT).show()
}

/** Shares a plain-text payload through the system share sheet. */
fun shareText(ctx: Context, subject: String, text: String) {
    val i = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"; putExtra(Intent.EXTRA_SUBJECT, subject); putExtra(Intent.EXTRA_TEXT, text)
    }
    // The chooser uses the subject as its title.
    ctx.startActivity(Intent.createChooser(i, subject).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
