/*
 * Runs a front-camera selfie screen: CameraX preview, capture and analysis are bound to the
 * lifecycle, and each analysis result is stored as a sample on the main thread. judgeFace maps
 * that sample from frame coordinates into view coordinates and grades it against guideCircle, the
 * same circle SelfieGuideOverlay cuts out of its scrim. Timer state turns a run of Hold grades
 * lasting 700 ms into a Ready state that enables the shutter, and a 20-second delay exposes a
 * fallback button. Both paths go through shoot(), which creates a cache file off the main thread
 * and passes it to onCaptured once CameraX has written it.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telriRen.gov.np.ui.components.FullScreenRoute
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * A live front-camera selfie in a secure full-screen dialog, with on-device face
 * guidance. The shutter only enables once a single face is framed in the guide
 * circle and held steady; after a while a "take photo anyway" fallback appears.
 *
 * The captured file is handed to [onCaptured]; the caller owns its lifecycle.
 */
@Composable
fun LiveSelfieCamera(stepLabel: String?, onClose: () -> Unit, onCaptured: (File) -> Unit) {
  // SecureOn sets the window's secure flag, which keeps the preview out of screenshots and screen
  // recordings. With the platform default width turned off, the dialog can span the whole screen.
  Dialog(
      onDismissRequest = onClose,
      properties =
          DialogProperties(
              securePolicy = SecureFlagPolicy.SecureOn,
              usePlatformDefaultWidth = false,
              decorFitsSystemWindows = false,
          ),
  ) {
    FullScreenRoute(liveSelfieCameraContent(stepLabel, onClose, onCaptured))
  }
}

/**
 * All screen state lives in remembered values, so it survives recomposition. The camera use cases
 * are built once and bound inside a DisposableEffect keyed on the lifecycle owner.
 */
@Composable
internal fun LiveSelfieContent(
    stepLabel: String?,
    onClose: () -> Unit,
    onCaptured: (File) -> Unit,
) {
  val context = LocalContext.current
  val lifecycleOwner = LocalLifecycleOwner.current
  val scope = rememberCoroutineScope()
  val mainExecutor = remember { ContextCompat.getMainExecutor(context) }

  // sample stays null until the analyzer reports, and frame stays zero until the first layout;
  // either case makes judgeFace return Starting.
  var sample by remember { mutableStateOf<FaceSample?>(null) }
  var frame by remember { mutableStateOf(IntSize.Zero) }
  var captureError by remember { mutableStateOf<String?>(null) }
  var saveError by remember { mutableStateOf<String?>(null) }
  var capturing by remember { mutableStateOf(false) }

  // goodSinceMs is the sample time at which the current Hold run began, with 0 meaning no run.
  // lastGoodMs is the time of the latest Hold sample, and centreAtFraming is that sample's face
  // centre, used to spot jumps.
  var goodSinceMs by remember { mutableLongStateOf(0L) }
  var lastGoodMs by remember { mutableLongStateOf(0L) }
  var centreAtFraming by remember { mutableStateOf(Offset.Unspecified) }

  // After 20 seconds a manual "take photo anyway" option is offered, so a user
  // who never reaches a steady framing is not stuck.
  var manualFallback by remember { mutableStateOf(false) }
  // Runs once each time the screen enters composition and is cancelled if the screen leaves before
  // the delay ends.
  LaunchedEffect(Unit) {
    delay(20_000)
    manualFallback = true
  }

  // Camera objects are built once and reused across recompositions.
  val previewView =
      remember {
        PreviewView(context).apply {
          // COMPATIBLE renders through a TextureView, which behaves like an ordinary view inside
          // AndroidView. judgeFace copies the FILL_CENTER mapping, so changing the scale type
          // means changing judgeFace too.
          implementationMode = PreviewView.ImplementationMode.COMPATIBLE
          scaleType = PreviewView.ScaleType.FILL_CENTER
        }
      }
  // Preview, capture and analysis share one 4:3 selector so the analysed frame
  // matches what the preview shows.
  val selector =
      remember {
        ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
            .build()
      }

  val imageCapture =
      remember {
        ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setResolutionSelector(selector)
            .build()
      }
  val imageAnalysis =
      remember {
        // KEEP_ONLY_LATEST drops frames while the analyzer is busy, so each sample describes a
        // recent frame rather than a queued one.
        ImageAnalysis.Builder()
            .setResolutionSelector(selector)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
            .build()
      }

  // A new lifecycle owner disposes this effect, which unbinds and stops the executor, and then
  // rebinds everything. Each run creates its own analysis thread.
  DisposableEffect(lifecycleOwner) {
    val cameraExecutor = Executors.newSingleThreadExecutor()
    imageAnalysis.setAnalyzer(
        cameraExecutor,
        FaceAnalyzer { result ->
          // State is written on the main thread, not the analysis thread.
          mainExecutor.execute { sample = result }
        },
    )

    val preview = Preview.Builder().setResolutionSelector(selector).build()
    preview.setSurfaceProvider(previewView.surfaceProvider)

    // The listener runs on mainExecutor and onDispose runs on the main thread, so provider and
    // disposed are only touched from one thread. The disposed check stops a late provider from
    // binding use cases to a screen that has already gone.
    var provider: ProcessCameraProvider? = null
    var disposed = false
    val providerFuture = ProcessCameraProvider.getInstance(context)
    providerFuture.addListener(
        {
          if (disposed) return@addListener
          // get() rethrows whatever CameraX failed with, so it stays under the try.
          try {
            val cameraProvider = providerFuture.get()
            provider = cameraProvider

            val hasFrontCapability =
                cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
            if (!hasFrontCapability) {
              captureError = "This phone has no front camera. A live selfie needs one."
              return@addListener
            }
            // The use cases are unbound first so that a rebind for a new lifecycle owner does not
            // find them still attached to the old one.
            cameraProvider.unbind(preview, imageCapture, imageAnalysis)
            cameraProvider.bindToLifecycle(
                lifecycleOwner,
                CameraSelector.DEFAULT_FRONT_CAMERA,
                preview,
                imageCapture,
                imageAnalysis,
            )
          } catch (e: Throwable) {
            // Shown on the banner instead of crashing.
            captureError = "The camera couldn't start. Close other camera apps and try again."
          }
        },
        mainExecutor,
    )

    // disposed is set before unbinding so that a listener still queued will bail out instead of
    // binding again.
    onDispose {
      disposed = true
      provider?.unbind(preview, imageCapture, imageAnalysis)
      cameraExecutor.shutdown()
    }
  }

  // The sample is copied into a local val so it can be null-checked and passed to both judgeFace
  // and the timer effect.
  val currentSample = sample
  val currentHint =
      judgeFace(
          currentSample,
          frame.width.toFloat(),
          frame.height.toFloat(),
      )

  // The face must stay framed and roughly still: a jump of more than a fraction
  // of the eye distance, or a gap of more than 800 ms, restarts the timer.
  LaunchedEffect(currentSample) {
    // The effect is keyed on the sample object, so every new analysis result restarts it. All
    // timing uses the sample's atMs, not the wall clock.
    val s = currentSample ?: return@LaunchedEffect
    if (currentHint == FaceHint.Hold) {
      val centre = Offset(s.cx, s.cy)
      // Example: with eyes = 80 the allowed jump is 28, so a centre that moves 30 between Hold
      // samples starts the run over at this sample.
      val startedOver =
          centreAtFraming != Offset.Unspecified &&
              (centre - centreAtFraming).getDistance() > s.eyes * 0.35f
      // Example: Hold samples at 1000 ms and then 1900 ms leave a 900 ms gap, which exceeds 800,
      // so goodSinceMs restarts at 1900.
      if (goodSinceMs == 0L || startedOver || s.atMs - lastGoodMs > 800) {
        goodSinceMs = s.atMs
      }
      lastGoodMs = s.atMs
      centreAtFraming = centre
    } else {
      // Brief detector misses do not reset the timer.
      if (s.atMs - lastGoodMs > 800) {
        goodSinceMs = 0L
        centreAtFraming = Offset.Unspecified
      }
    }
  }

  val frameMs = currentSample?.atMs ?: 0L
  // Example: a run that starts at 1000 ms becomes steady for a sample at 1700 ms whose last Hold
  // was at 1700 ms. A miss at 2600 ms leaves it unsteady, because 2600 − 1700 > 800. The effect
  // writes its timer state after composition, so steady reflects it on the recomposition that
  // follows.
  val steady = goodSinceMs > 0 && frameMs - goodSinceMs >= 700 && frameMs - lastGoodMs <= 800
  // A steady Hold is promoted to Ready. A brief non-Hold grade inside the grace period is shown as
  // Hold, so the banner does not flicker during detector misses.
  val hint =
      when {
        currentHint == FaceHint.Hold && steady -> FaceHint.Ready
        currentHint != FaceHint.Hold && steady -> FaceHint.Hold
        else -> currentHint
      }
  // The shutter and the fallback are mutually exclusive: the fallback hides whenever the shutter
  // can fire.
  val captureEnabled = steady && !capturing && captureError == null
  // The fallback hides once the normal shutter is enabled. A camera or storage error disables both.
  val fallbackEnabled = manualFallback && !captureEnabled && !capturing && captureError == null

  // The fallback text calls shoot() directly, so this guard re-checks both flags and also blocks a
  // second tap while capturing is true.
  fun shoot() {
    if (!captureEnabled && !fallbackEnabled) return
    capturing = true
    saveError = null
    // The coroutine runs in the composition's scope, so leaving the screen cancels it before or
    // during file creation.
    scope.launch {
      val file =
          withContext(Dispatchers.IO) {
            // The files go into a selfies folder under the app cache, named with the current
            // milliseconds.
            val dir = File(context.cacheDir, "selfies").apply { mkdirs() }
            File(dir, "selfie-step-${System.currentTimeMillis()}.jpg").also { created ->
              try {
                created.createNewFile()
              } catch (e: java.io.IOException) {
                // No room or no write access: reported on the banner.
                return@withContext null
              }
            }
          }
      // captureError also disables both the shutter and the fallback. Nothing in this function
      // clears it, so capture stays off until the screen leaves composition.
      if (file == null) {
        captureError = "Your phone is out of space for a new photo."
        capturing = false
        return@launch
      }

      // The front camera would otherwise mirror the image.
      val metadata = ImageCapture.Metadata().apply { isReversedHorizontal = false }
      val output = ImageCapture.OutputFileOptions.Builder(file).setMetadata(metadata).build()
      // The callbacks run on the main executor, so they can write Compose state directly.
      imageCapture.takePicture(
          output,
          mainExecutor,
          object : ImageCapture.OnImageSavedCallback {
            // capturing is reset before the file is handed over, so the shutter becomes usable
            // again if the caller keeps the screen open.
            override fun onImageSaved(results: ImageCapture.OutputFileResults) {
              capturing = false
              onCaptured(file)
            }

            // The partly written file is deleted off the main thread. Unlike captureError,
            // saveError leaves the buttons enabled for a retry and is cleared at the start of the
            // next shoot().
            override fun onError(exception: ImageCaptureException) {
              capturing = false
              scope.launch(Dispatchers.IO) { file.delete() }
              saveError = "The photo couldn't be saved. Please try again."
            }
          },
      )
    }
  }

  // The box fills the screen and the preview and overlay fill the box. frame therefore holds the
  // preview's pixel size, the same unit judgeFace and the overlay Canvas use.
  Box(
      modifier = Modifier.fillMaxSize().background(Color.Black).onSizeChanged { frame = it },
      contentAlignment = Alignment.TopStart,
  ) {
    AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
    // The overlay ring turns green only when the shutter is actually enabled, not just when the
    // hint reads Ready.
    SelfieGuideOverlay(hint = hint, ready = captureEnabled, modifier = Modifier.fillMaxSize())

    Row(
        modifier =
            Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
      RoundIcon(
          icon = NgIcons.close,
          contentDescription = "Close camera",
          background = Color.Black.copy(alpha = 0.45f),
          tint = Color.White,
          onClick = onClose,
      )
      Spacer(Modifier.weight(1f))
      if (stepLabel != null) {
        Text(
            text = stepLabel.uppercase(),
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.4.sp,
        )
      }
      // The two weighted spacers split the leftover width evenly, so the label sits midway between
      // the close button and a fixed 40 dp gap on the right.
      Spacer(Modifier.weight(1f))
      Spacer(Modifier.size(40.dp))
    }

    Column(
        modifier =
            Modifier.align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
      // Errors outrank the face hint, and a camera or storage error outranks a failed save.
      val errorMsg = captureError ?: saveError
      val (bannerText, bannerBackground, bannerTint) =
          when {
            errorMsg != null -> Triple(errorMsg, Ng.red, Color.White)
            hint == FaceHint.Ready -> Triple(hint.text, Ng.green, Color.White)
            else -> Triple(hint.text, Color.White, Ng.ink)
          }

      Text(
          text = bannerText,
          modifier =
              Modifier.clip(Ng.shapeSm)
                  .background(bannerBackground)
                  .padding(horizontal = 14.dp, vertical = 9.dp)
                  .semantics { liveRegion = LiveRegionMode.Polite },
          color = bannerTint,
          fontSize = 15.sp,
          fontWeight = FontWeight.SemiBold,
          textAlign = TextAlign.Center,
      )

      Spacer(Modifier.height(22.dp))

      Shutter(ready = captureEnabled, busy = capturing, onClick = ::shoot)

      if (fallbackEnabled) {
        Spacer(Modifier.height(12.dp))
        Text(
            text = "TAKE PHOTO ANYWAY",
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.2.sp,
            modifier =
                Modifier.clip(Ng.shapeSm)
                    .border(1.dp, Color.White.copy(alpha = 0.8f), Ng.shapeSm)
                    .clickable(
                        role = Role.Button,
                        onClickLabel = "Take the selfie without face detection",
                        onClick = { shoot() },
                    )
                    .padding(horizontal = 16.dp, vertical = 10.dp),
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text =
                "Having trouble? Face the light and keep your whole face in the circle.",
            color = Color.White.copy(alpha = 0.8f),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
      }

      Spacer(Modifier.height(14.dp))
      Text(
          text = "Front camera only. The photo is not saved to your gallery.",
          color = Color.White.copy(alpha = 0.8f),
          fontSize = 12.sp,
          textAlign = TextAlign.Center,
          lineHeight = 16.sp,
      )
    }
  }
}

/**
 * The ring colour animates between full and faded white. Clicks are accepted only when ready is
 * true and no capture is in flight, and a spinner replaces the camera icon while busy.
 */
@Composable
private fun Shutter(ready: Boolean, busy: Boolean, onClick: () -> Unit) {
  val ring by
      animateColorAsState(
          if (ready) Color.White else Color.White.copy(alpha = 0.35f),
          label = "shutter",
      )
  Box(
      modifier =
          Modifier.size(78.dp)
              .clip(CircleShape)
              .border(4.dp, ring, CircleShape)
              .clickable(
                  enabled = ready && !busy,
                  onClickLabel = "Take selfie",
                  role = Role.Button,
                  onClick = onClick,
              ),
      contentAlignment = Alignment.Center,
  ) {
    Box(
        modifier =
            Modifier.size(60.dp)
                .clip(CircleShape)
                .background(if (ready) Color.White else Color.White.copy(alpha = 0.25f)),
        contentAlignment = Alignment.Center,
    ) {
      if (busy) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = Ng.green,
            strokeWidth = 2.5.dp,
        )
      } else {
        Icon(
            imageVector = NgIcons.camera,
            contentDescription = "Take selfie",
            modifier = Modifier.size(26.dp),
            tint = if (ready) Ng.ink else Color.White.copy(alpha = 0.7f),
        )
      }
    }
  }
}

/**
 * Maps a detected face from analysis-frame coordinates into view coordinates and
 * judges it against the guide circle.
 */
internal fun judgeFace(sample: FaceSample?, viewW: Float, viewH: Float): FaceHint {
  // Missing data of any kind, whether no sample, no layout yet or a zero-sized frame, is graded as
  // Starting rather than as a face problem.
  if (sample == null || viewW <= 0f || viewH <= 0f || sample.frameW <= 0 || sample.frameH <= 0) {
    return FaceHint.Starting
  }
  if (sample.faces == 0) return FaceHint.NoFace
  if (sample.faces > 1) return FaceHint.Many

  // FILL_CENTER scaling: the frame is scaled to cover the view and centred, so
  // it overflows on one axis.
  val scale = max(viewW / sample.frameW, viewH / sample.frameH)
  // Example: a 480×640 frame in a 1080×1920 view gives scale = max(2.25, 3.0) = 3.0, dx = (1080 −
  // 1440) / 2 = −180 and dy = 0, so the frame's sides are cropped.
  val dx = (viewW - sample.frameW * scale) / 2f
  val dy = (viewH - sample.frameH * scale) / 2f

  // The face centre is taken a little below cy, by a fraction of the eye distance.
  val faceX = dx + sample.cx * scale
  // faceY is shifted down from cy by 0.35 × eyes in frame units before scaling, and the face size
  // is taken as 2.3 × eyes.
  val faceY = dy + (sample.cy + sample.eyes * 0.35f) * scale
  val faceSize = sample.eyes * 2.3f * scale

  val (guideX, guideY, r) = guideCircle(viewW, viewH)
  // Position is checked before size. For the 1080×1920 view, r = 432, so a face centre more than
  // 181.44 px from (540, 806.4) is Off.
  if (hypot(faceX - guideX, faceY - guideY) > r * 0.42f) return FaceHint.Off

  // With r = 432, Far applies below 367.2 px and Near above 885.6 px. For example, eyes = 80 at
  // scale 3.0 gives 552 px, which is Hold.
  if (faceSize < r * 0.85f) return FaceHint.Far
  if (faceSize > r * 2.05f) return FaceHint.Near
  return FaceHint.Hold
}

/**
 * The circle is centred horizontally at 42% of the height, and its radius is the smaller of 40% of
 * the width and 27% of the height. For 1080×1920 that is min(432, 518.4) = 432.
 */
fun guideCircle(w: Float, h: Float): Triple<Float, Float, Float> {
  val radius = min(w * 0.40f, h * 0.27f)
  return Triple(w / 2f, h * 0.42f, radius)
}

/**
 * The guide ring is green while capture is enabled and amber during an unsteady Hold; otherwise it
 * is white.
 */
@Composable
fun SelfieGuideOverlay(hint: FaceHint, ready: Boolean, modifier: Modifier = Modifier) {
  val stroke by
      animateColorAsState(
          when {
            ready -> Color(0xFF3FB67A)
            hint == FaceHint.Hold -> Color(0xFFF2C14E)
            else -> Color.White
          },
          label = "guide",
      )
  androidx.compose.foundation.Canvas(
      // Offscreen compositing lets BlendMode.Clear cut the circle out of the scrim
      // down to the preview beneath.
      modifier = modifier.graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
  ) {
    val (cx, cy, r) = guideCircle(size.width, size.height)
    // The draw order matters: the scrim is drawn first, then the circle is cleared out of it, then
    // the ring is stroked last so that the clear does not erase it.
    drawRect(Color.Black.copy(alpha = 0.55f))
    drawCircle(
        color = Color.Transparent,
        radius = r,
        center = Offset(cx, cy),
        blendMode = BlendMode.Clear,
    )
    drawCircle(
        color = stroke,
        radius = r,
        center = Offset(cx, cy),
        style = Stroke(width = 4.dp.toPx()),
    )
  }
}
