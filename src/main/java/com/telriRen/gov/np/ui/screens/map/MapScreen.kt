/*
 * Draws the map screen around the shared Motion object. While the screen is shown, it feeds Motion
 * platform location fixes and activity recognition. It reads Motion's speed, activity, recording
 * state and last fix back to draw the readout and move the map marker. Three views share one
 * screen, chosen by openTrip and showTrips, and back closes them in that order before leaving
 * through the router. A finished recording is written to TripStore, and the trip list and trip
 * page read, share and delete from it.
 */
package com.telriRen.gov.np.ui.screens.map

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.Tokens
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Point

/** The live map: my position, speed and activity, trip recording, and the on-device trip archive. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapScreen(router: Router) {
    val ctx = LocalContext.current
    var showTrips by remember { mutableStateOf(false) }
    // openTrip holds the id of the trip page on show; it takes precedence over the list.
    var openTrip by remember { mutableStateOf<String?>(null) }
    // Both permission flags are read on first composition and then refreshed only from the
    // launchers' results.
    var granted by remember { mutableStateOf(locationGranted(ctx)) }
    var arGranted by remember { mutableStateOf(Motion.recognitionPermitted(ctx)) }
    // Back closes the open trip first, then the list, and only then leaves for router.mapReturn.
    val back = {
        when {
            openTrip != null -> openTrip = null
            showTrips -> showTrips = false
            else -> router.go(router.mapReturn)
        }
    }
    BackHandler { back() }

    val askLocation = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        granted = locationGranted(ctx)
    }
    val askActivity = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        arGranted = Motion.recognitionPermitted(ctx)
    }
    // Runs once per entry and makes at most one request. It asks for location when that is
    // missing; otherwise it asks for activity recognition when that is missing and the system is
    // Android 10 or later, where it is a runtime permission.
    LaunchedEffect(Unit) {
        if (!granted) askLocation.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        else if (!arGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) askActivity.launch(Manifest.permission.ACTIVITY_RECOGNITION)
    }

    // Location fixes feed Motion while the map is shown; the interval follows the sampling tier.
    val tier = Motion.tier
    // Keyed on permission and tier, so a new tier removes the old listener and starts one with its
    // own interval: tier 0 gives 1 000 ms, tier 2 gives 10 000 ms, and any other tier gives 2 000
    // ms.
    DisposableEffect(granted, tier) {
        // Without permission nothing is requested, so there is nothing to undo.
        if (!granted) return@DisposableEffect NoCleanupDisposer
        val stop = startFixes(ctx, when (tier) { 0 -> 1_000L; 2 -> 10_000L; else -> 2_000L })
        StopFixesDisposer(stop)
    }
    // Activity recognition runs while the screen is shown, when it is available and permitted.
    DisposableEffect(arGranted) {
        // Rerun when the permission flag changes; when startRecognition returns false, no cleanup
        // is registered.
        val arOn = Motion.startRecognition(ctx)
        if (!arOn) return@DisposableEffect NoCleanupDisposer
        StopRecognitionDisposer(arOn, ctx)
    }
    // A finished recording is kept on the phone.
    val finishedTrip = Motion.finishedTrip
    // Runs once for each new value of the finished trip; a null value saves nothing.
    LaunchedEffect(finishedTrip) { finishedTrip?.let { TripStore.save(ctx, it) } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (showTrips) nl("Trips", "यात्राहरू", "यात्राएँ") else nl("Map", "नक्सा", "मानचित्र")) },
                navigationIcon = {
                    IconButton(onClick = back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, nl("Back", "पछाडि", "वापस")) }
                },
                actions = {
                    if (!showTrips) IconButton(onClick = { showTrips = true }) {
                        Icon(Icons.Filled.List, nl("Trips", "यात्राहरू", "यात्राएँ"))
                    }
                },
            )
        },
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            when {
                // The trip page's close only clears openTrip, so the list is shown again if it was
                // open behind it.
                openTrip != null -> TripScreen(openTrip!!) { openTrip = null }
                showTrips -> TripList(onOpen = { openTrip = it })
                else -> {
                    // The map and the readout share a Box, with the readout card laid over the
                    // bottom edge.
                    MapViewHost(Modifier.fillMaxSize())
                    LiveReadout(granted, Modifier.align(Alignment.BottomCenter).padding(16.dp)) {
                        // The readout's button asks again for both location permissions; the
                        // result updates granted through the launcher.
                        askLocation.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                    }
                }
            }
        }
    }
}

/**
 * Either fine or coarse location is enough to count as granted.
 */
internal fun locationGranted(ctx: Context) =
    ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/** Requests GPS and network fixes for [Motion]; returns the function that stops them. */
@SuppressLint("MissingPermission")
private fun startFixes(ctx: Context, intervalMs: Long): () -> Unit {
    // Without a location service, the returned stop function does nothing.
    val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return {}
    // One listener serves both providers, so a single removeUpdates stops them all.
    val listener = LocationListener { Motion.onFix(it) }
    listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { p ->
        runCatching {
            // Each provider is used only if it is enabled, and runCatching keeps a failure in one
            // provider from stopping the other.
            if (lm.isProviderEnabled(p)) {
                // The last known location is passed on first, so Motion has a position before the
                // first update arrives.
                lm.getLastKnownLocation(p)?.let { Motion.onFix(it) }
                // A minimum distance of 0 means updates come by time alone, delivered on the main
                // looper.
                lm.requestLocationUpdates(p, intervalMs, 0f, listener, Looper.getMainLooper())
            }
        }
    }
    return { runCatching { lm.removeUpdates(listener) } }
}

private fun actLabel(a: Act): String = when (a) {
    Act.Unknown -> nl("Unknown", "थाहा छैन", "अज्ञात")
    Act.Still -> nl("Still", "स्थिर", "स्थिर")
    Act.Walking -> nl("Walking", "हिँड्दै", "चलते हुए")
    Act.Running -> nl("Running", "दौडँदै", "दौड़ते हुए")
    Act.Cycling -> nl("Cycling", "साइकलमा", "साइकल पर")
    Act.Driving -> nl("Driving", "सवारीमा", "वाहन में")
}

/**
 * 1234.0 m gives 1.23 km; the US locale keeps a dot as the decimal mark.
 */
private fun km(m: Double) = String.format(Locale.US, "%.2f km", m / 1000.0)

private fun duration(ms: Long): String {
    // Milliseconds are truncated to whole seconds: 3 725 000 ms gives 1:02:05, while 125 000 ms,
    // under an hour, gives 2:05.
    val s = ms / 1000
    return if (s >= 3600) String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
    else String.format(Locale.US, "%d:%02d", s / 60, s % 60)
}

/** Speed, activity and the recording controls over the map. */
@Composable
private fun LiveReadout(granted: Boolean, modifier: Modifier, onAsk: () -> Unit) {
    Card(modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            // Without permission, the card shows only the request and returns early from the
            // column.
            if (!granted) {
                Text(nl("Location is off for this app.", "यो एपका लागि स्थान बन्द छ।", "इस ऐप के लिए स्थान बंद है।"))
                Spacer(Modifier.height(8.dp))
                Button(onClick = onAsk) { Text(nl("Allow location", "स्थान अनुमति दिनुहोस्", "स्थान की अनुमति दें")) }
                return@Column
            }
            Row(verticalAlignment = Alignment.Bottom) {
                // Speed is rounded to whole km/h.
                Text(String.format(Locale.US, "%.0f", Motion.speedKmh), fontSize = 40.sp, fontWeight = FontWeight.Bold)
                Text(" km/h", Modifier.padding(bottom = 6.dp))
                Spacer(Modifier.weight(1f))
                Text(actLabel(Motion.activity), style = MaterialTheme.typography.titleMedium)
            }
            if (Motion.running) {
                // now ticks every second only while recording, so the elapsed time moves. It is
                // remembered inside this branch, so it is created afresh for each recording.
                var now by remember { mutableStateOf(System.currentTimeMillis()) }
                LaunchedEffect(Unit) { while (true) { kotlinx.coroutines.delay(1000); now = System.currentTimeMillis() } }
                Text("${km(Motion.distanceM)}  ·  ${duration(now - Motion.startMs)}  ·  " +
                    nl("top", "अधिकतम", "अधिकतम") + String.format(Locale.US, " %.0f km/h", Motion.maxKmh))
            } else Motion.finished?.let { f ->
                Text(nl("Last: ", "पछिल्लो: ", "पिछली: ") + "${km(f.distanceM)}  ·  ${duration(f.durationMs)}  ·  " +
                    String.format(Locale.US, "%.1f km/h", f.avgKmh), color = Tokens.ink)
            }
            Spacer(Modifier.height(8.dp))
            // One button toggles recording through Motion.start and Motion.stop.
            Button(onClick = { if (Motion.running) Motion.stop() else Motion.start() }, modifier = Modifier.fillMaxWidth()) {
                Text(if (Motion.running) nl("Stop", "रोक्नुहोस्", "रोकें") else nl("Record trip", "यात्रा रेकर्ड गर्नुहोस्", "यात्रा रिकॉर्ड करें"))
            }
        }
    }
}

/** A MapLibre map on OpenStreetMap tiles that follows my position. */
@Composable
private fun MapViewHost(modifier: Modifier) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The native map can't start on every device (or off-device); the readout still works.
    val mapView = remember {
        // Created once. MapLibre.getInstance runs before the MapView is built, and any exception
        // leaves null.
        runCatching {
            MapLibre.getInstance(ctx)
            MapView(ctx).apply { onCreate(null) }
        }.getOrNull()
    }
    // With no map, a plain background fills its place and the rest of the screen keeps working.
    if (mapView == null) {
        Box(modifier.background(Tokens.bgPage))
        return
    }
    // Adding the observer replays the lifecycle events up to the owner's current state, so a map
    // added while the screen is resumed still gets onStart and onResume.
    DisposableEffect(owner, mapView) {
        val observer = LifecycleEventObserver { _, e ->
            when (e) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> {}
            }
        }
        owner.lifecycle.addObserver(observer)
        // Cleanup is handed to MapViewDisposer with the owner, the observer and the map.
        MapViewDisposer(owner, observer, this, mapView)
    }
    // The fix is read here, during composition, and captured by update below.
    val fix = Motion.lastFix
    AndroidView(
        factory = {
            mapView.getMapAsync { map ->
                map.setStyle(Style.Builder().fromJson(OSM_STYLE)) { style ->
                    style.addSource(GeoJsonSource("me"))
                    // The me-dot layer draws the me source, and update later finds that source by
                    // id, so the two ids must match.
                    style.addLayer(CircleLayer("me-dot", "me").withProperties(
                        PropertyFactory.circleRadius(7f), PropertyFactory.circleColor("#1565C0"),
                        PropertyFactory.circleStrokeWidth(2f), PropertyFactory.circleStrokeColor("#FFFFFF"),
                    ))
                }
                // Until a fix arrives, the camera starts at a fixed point at zoom 12.
                map.cameraPosition = CameraPosition.Builder().target(LatLng(27.7172, 85.3240)).zoom(12.0).build()
            }
            mapView
        },
        modifier = modifier,
        update = { v ->
            if (fix != null) v.getMapAsync { map ->
                map.style?.getSourceAs<GeoJsonSource>("me")?.setGeoJson(Point.fromLngLat(fix.longitude, fix.latitude))
                // The camera follows each fix and zooms in to at least 15 but keeps a closer zoom:
                // at 17 it stays at 17. While the style is not yet loaded, the marker update is
                // skipped.
                map.cameraPosition = CameraPosition.Builder().target(LatLng(fix.latitude, fix.longitude))
                    .zoom(maxOf(map.cameraPosition.zoom, 15.0)).build()
            }
        },
    )
}

/** OpenStreetMap raster tiles as a MapLibre style. */
private const val OSM_STYLE = """{"version":8,"sources":{"osm":{"type":"raster","tiles":["https://tile.openstreetmap.org/{z}/{x}/{y}.png"],"tileSize":256,"attribution":"© OpenStreetMap contributors"}},"layers":[{"id":"osm","type":"raster","source":"osm"}]}"""

/**
 * Uses the device locale for month names, unlike the US-locale numbers.
 */
private fun dateTime(ms: Long) = SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(Date(ms))

/** The saved trips, newest first; a long press offers to delete one. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TripList(onOpen: (String) -> Unit) {
    val ctx = LocalContext.current
    // Incrementing tick after a delete makes remember read the list again.
    var tick by remember { mutableIntStateOf(0) }
    val entries = remember(tick) { TripStore.list(ctx) }
    var confirm by remember { mutableStateOf<String?>(null) }
    // The note is drawn in addition to the empty list, not instead of it.
    if (entries.isEmpty()) {
        Text(nl("No trips yet. Record one from the map.", "अहिलेसम्म कुनै यात्रा छैन। नक्साबाट रेकर्ड गर्नुहोस्।", "अभी कोई यात्रा नहीं। मानचित्र से रिकॉर्ड करें।"),
            Modifier.padding(24.dp))
    }
    LazyColumn(Modifier.fillMaxSize()) {
        // Rows are keyed by trip id; a tap opens the trip, and a long press marks its id for the
        // delete dialog.
        items(entries, key = { it.id }) { e ->
            Column(Modifier.fillMaxWidth().combinedClickable(onClick = { onOpen(e.id) }, onLongClick = { confirm = e.id }).padding(16.dp)) {
                Text(dateTime(e.startMs), fontWeight = FontWeight.SemiBold)
                // The length is end minus start, formatted like the live readout.
                Text("${km(e.distanceM)}  ·  ${duration(e.endMs - e.startMs)}  ·  ${actLabel(e.act)}",
                    style = MaterialTheme.typography.bodySmall)
            }
            HorizontalDivider()
        }
    }
    // The dialog shows while confirm holds an id; confirming deletes that trip, clears confirm and
    // bumps tick.
    confirm?.let { id ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = ComposableSingletonsTripScreen.lambda9,
            confirmButton = { TextButton(onClick = { TripStore.delete(ctx, id); confirm = null; tick++ }, content = ComposableSingletonsTripScreen.lambda7) },
            dismissButton = { TextButton(onClick = { confirm = null }, content = ComposableSingletonsTripScreen.lambda8) },
        )
    }
}

/** One saved trip: its stats, share and delete. */
@Composable
private fun TripScreen(id: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Loaded once per id; a null result shows the error page with only a close button.
    val trip = remember(id) { TripStore.load(ctx, id) }
    var confirm by remember { mutableStateOf(false) }
    if (trip == null) {
        Column(Modifier.padding(24.dp)) {
            Text(nl("This trip can't be opened.", "यो यात्रा खोल्न सकिएन।", "यह यात्रा खोली नहीं जा सकी।"))
            OutlinedButton(onClick = onClose, content = ComposableSingletonsTripScreen.lambda6)
        }
        return
    }
    val s = trip.stats
    // listOfNotNull drops the climb row when elevationGainM is null. Activity shares follow,
    // largest first, as whole percents: 0.42 gives 42%.
    val lines = listOfNotNull(
        nl("Distance", "दूरी", "दूरी") to km(s.distanceM),
        nl("Time", "समय", "समय") to duration(s.durationMs),
        nl("Moving time", "चलेको समय", "चलने का समय") to duration(s.movingMs),
        nl("Average", "औसत", "औसत") to String.format(Locale.US, "%.1f km/h", s.avgKmh),
        nl("Moving average", "चलेको औसत", "चलने का औसत") to String.format(Locale.US, "%.1f km/h", s.movingAvgKmh),
        nl("Top speed", "अधिकतम गति", "अधिकतम गति") to String.format(Locale.US, "%.0f km/h", s.topKmh),
        s.elevationGainM?.let { nl("Climb", "उकालो", "चढ़ाई") to String.format(Locale.US, "%.0f m", it) },
    ) + s.actShare.entries.sortedByDescending { it.value }.map { actLabel(it.key) to String.format(Locale.US, "%.0f%%", it.value * 100) }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text(dateTime(trip.startMs), style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(12.dp))
        lines.forEach { (k, v) ->
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                Text(k, Modifier.weight(1f)); Text(v, fontWeight = FontWeight.SemiBold)
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Share sends the date and the same lines as plain text through a chooser;
            // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an Activity.
            OutlinedButton(onClick = {
                val text = lines.joinToString("\n") { "${it.first}: ${it.second}" }
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, dateTime(trip.startMs) + "\n" + text)
                ctx.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }, content = ComposableSingletonsTripScreen.lambda5)
            OutlinedButton(onClick = { confirm = true }, content = ComposableSingletonsTripScreen.lambda1)
        }
    }
    // Confirming deletes the trip and then closes the page through onClose.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = ComposableSingletonsTripScreen.lambda3,
            text = ComposableSingletonsTripScreen.lambda4,
            confirmButton = { TextButton(onClick = { TripStore.delete(ctx, id); confirm = false; onClose() }, content = ComposableSingletonsTripScreen.lambda1) },
            dismissButton = { TextButton(onClick = { confirm = false }, content = ComposableSingletonsTripScreen.lambda2) },
        )
    }
}
