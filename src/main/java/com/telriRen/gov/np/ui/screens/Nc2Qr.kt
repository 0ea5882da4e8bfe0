/*
 * Turns text into a QR image and reads QR codes back, either from the back camera or from a pasted
 * string. The scanner keeps a one-shot armed flag and a deliver function that both the camera path
 * and the paste button go through, so at most one result reaches onScan per key. The camera path
 * binds a preview and an analysis use case to the current lifecycle once CameraX's provider is
 * ready. It decodes frames on one worker thread and posts each decoded text to the main thread.
 */
package com.telriRen.gov.np.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.EncodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import java.util.concurrent.Executors

/** The Nc2 kit's QR pieces: [Nc2QrImage] draws a code with ZXing's encoder, [Nc2QrScanner] reads one
 *  from the back camera or takes it pasted or typed. */

@Composable
fun Nc2QrImage(text: String, size: Dp) {
    // The bitmap is encoded again only when the text changes.
    val bitmap = remember(text) { qrBitmap(text).asImageBitmap() }
    // One bitmap pixel per module, scaled up without smoothing so the modules stay sharp.
    Image(bitmap, null, Modifier.size(size).background(Color.White), filterQuality = FilterQuality.None)
}

private fun qrBitmap(text: String): Bitmap {
    // Width and height 0 give the smallest matrix: one cell per module plus the quiet zone.
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 2))
    // Pixels are row-major, so index i maps to x = i % width and y = i / width; with width 25, i =
    // 27 is x 2, y 1.
    val px = IntArray(m.width * m.height) { i ->
        if (m.get(i % m.width, i / m.width)) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    return Bitmap.createBitmap(px, m.width, m.height, Bitmap.Config.ARGB_8888)
}

/** Reads one QR code per [key] and hands its text to [onScan]; a new [key] arms it again. */
@Composable
fun Nc2QrScanner(modifier: Modifier, key: Int, onScan: (String) -> Unit) {
    val ctx = LocalContext.current
    // The flag is keyed by key, so after one delivery any further frames and pastes are ignored
    // until the caller passes a new key. For example, key 0 delivers once, and key 1 arms the
    // scanner again.
    var armed by remember(key) { mutableStateOf(true) }
    var typed by remember { mutableStateOf("") }
    var allowed by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed = it }
    // Asks once when the scanner enters composition; a denial leaves the paste field as the only
    // input.
    LaunchedEffect(Unit) { if (!allowed) ask.launch(Manifest.permission.CAMERA) }
    // Blank text is ignored and leaves the scanner armed; any other text is trimmed before it
    // reaches onScan.
    val deliver: (String) -> Unit = { text ->
        if (armed && text.isNotBlank()) { armed = false; onScan(text.trim()) }
    }

    Column(modifier) {
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Once permission is granted, the flag flips and the camera is composed in place of
            // the hint.
            if (allowed) Nc2QrCamera(deliver)
            else Text("Allow camera access to scan, or paste the code below.",
                color = Nc2Palette.paper, fontSize = 13.sp, modifier = Modifier.padding(20.dp))
        }
        Row(Modifier.fillMaxWidth().background(Nc2Palette.paper).padding(10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                if (typed.isEmpty()) Text("Or paste the code", color = Nc2Palette.faint, fontSize = 14.sp)
                BasicTextField(typed, { typed = it }, Modifier.fillMaxWidth(), singleLine = true,
                    textStyle = TextStyle(color = Nc2Palette.ink, fontSize = 14.sp),
                    cursorBrush = SolidColor(Nc2Palette.ink))
            }
            Spacer(Modifier.width(10.dp))
            Nc2LineButton("Use code", modifier = Modifier) { deliver(typed) }
        }
    }
}

@Composable
private fun Nc2QrCamera(onText: (String) -> Unit) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The analyzer outlives recompositions, so it reads the latest callback.
    val deliver by rememberUpdatedState(onText)
    val view = remember { PreviewView(ctx) }
    DisposableEffect(owner) {
        val main = ContextCompat.getMainExecutor(ctx)
        // A single worker runs analyzer calls one at a time, so they can share one QRCodeReader.
        val worker = Executors.newSingleThreadExecutor()
        val reader = QRCodeReader()
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
        analysis.setAnalyzer(worker) { image -> decode(reader, image)?.let { t -> main.execute { deliver(t) } } }
        val preview = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
        var provider: ProcessCameraProvider? = null
        var gone = false
        val future = ProcessCameraProvider.getInstance(ctx)
        // The provider arrives asynchronously; if the effect was disposed first, the gone flag
        // stops the binding.
        future.addListener({
            if (gone) return@addListener
            runCatching {
                provider = future.get().also {
                    // These use cases are unbound before they are bound again. A binding failure
                    // is swallowed, which leaves provider null and the preview blank.
                    it.unbind(preview, analysis)
                    it.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                }
            }
        }, main)
        onDispose {
            gone = true
            provider?.unbind(preview, analysis)
            worker.shutdown()
        }
    }
    AndroidView({ view }, Modifier.fillMaxSize())
}

// The luminance (Y) plane of a YUV frame is all the QR reader needs.
private fun decode(reader: QRCodeReader, image: ImageProxy): String? = try {
    val plane = image.planes[0]
    val bytes = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
    // Row stride is given as the data width because rows can be padded, and the frame is cropped
    // to its width and height from the top-left corner. For example, width 640 with stride 704
    // reads 704-byte rows and uses the first 640 bytes of each.
    val source = PlanarYUVLuminanceSource(bytes, plane.rowStride, image.height, 0, 0, image.width, image.height, false)
    reader.decode(BinaryBitmap(HybridBinarizer(source))).text
} catch (_: Exception) {
    null
} finally {
    // Runs for every frame: the reset clears the reader's state, and closing the image lets
    // CameraX deliver the next frame.
    reader.reset()
    image.close()
}
