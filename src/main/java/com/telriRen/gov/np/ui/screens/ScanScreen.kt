package com.telriRen.gov.np.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.scan.ClassificationResult
import com.telriRen.gov.np.scan.DocumentScanner
import com.telriRen.gov.np.ui.components.BottomNav
import com.telriRen.gov.np.ui.components.BtnVariant
import com.telriRen.gov.np.ui.components.GlobalTopBar
import com.telriRen.gov.np.ui.components.PrimaryButton
import com.telriRen.gov.np.ui.components.SignaturePadState
import com.telriRen.gov.np.ui.components.StatusBar
import com.telriRen.gov.np.ui.theme.Tokens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Scan: document mode scans pages, reads them (OCR), classifies a Lalpurja and auto-saves the pages
 * to the Vault; signature mode saves a drawn signature to the Vault as a PNG.
 */
@Composable
fun ScanScreen(router: Router) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val mode = remember { mutableStateOf(ScanMode.Document) }
    val pages = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val error = remember { mutableStateOf("") }
    val autoSaveMsg = remember { mutableStateOf("") }
    val isProcessing = remember { mutableStateOf(false) }
    val classification = remember { mutableStateOf<ClassificationResult?>(null) }
    val recentScans = remember { mutableStateOf<List<Api.VaultFile>>(emptyList()) }
    val sigState = remember { SignaturePadState() }
    val sigPadSize = remember { mutableStateOf(Size.Zero) }
    val sigSavedMessage = remember { mutableStateOf("") }
    val sigSaving = remember { mutableStateOf(false) }

    // The scanner's result: a cancelled scan changes nothing; a finished one is read and saved.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { res ->
        val parsed = DocumentScanner.parse(res.resultCode, res.data) ?: return@rememberLauncherForActivityResult
        pages.value = parsed.pages
        error.value = ""
        autoSaveMsg.value = ""
        classification.value = null
        scope.launch { classifyScan(context, parsed, isProcessing, classification) }
        scope.launch { autoSaveScan(parsed, context, error, autoSaveMsg, router, recentScans) }
    }
    // Earlier scans are the user's Vault images, newest first.
    LaunchedEffect(Unit) {
        runCatching { Api.vaultList(router.userId) }.getOrNull()?.let { all ->
            recentScans.value = all.filter { it.mime.startsWith("image/") }.sortedByDescending { it.created_at_ms }
        }
    }

    Column(Modifier.fillMaxSize()) {
        StatusBar()
        GlobalTopBar("Scan", "Documents · signatures → Vault")
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ScanMode.entries.forEach { m ->
                val on = mode.value == m
                Row(
                    Modifier.clip(Tokens.rPill).background(if (on) Tokens.primary else Tokens.bgTile)
                        .clickable { mode.value = m }.padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(m.icon, null, Modifier.size(16.dp), tint = if (on) Color.White else Tokens.text2)
                    Spacer(Modifier.width(6.dp))
                    Text(m.label, color = if (on) Color.White else Tokens.text, fontSize = 13.sp)
                }
            }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (mode.value == ScanMode.Document) {
                PrimaryButton("Scan document", Icons.Filled.DocumentScanner) { launchScanner(scope, context, launcher, error) }
                if (pages.value.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${pages.value.size} page(s) scanned", color = Tokens.text2, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    ScanScreenFlipCameraButton(mode, pages, scope, context, launcher, error).Content()
                }
                if (isProcessing.value) Text("Reading text…", color = Tokens.text2, fontSize = 12.sp)
                classification.value?.let { ClassificationCard(it) }
                if (autoSaveMsg.value.isNotEmpty()) Text(autoSaveMsg.value, color = Tokens.success, fontSize = 12.sp)
                if (recentScans.value.isNotEmpty()) {
                    Text("Recent scans", color = Tokens.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    val items = recentScans.value
                    LazyRow {
                        items(
                            count = items.size,
                            key = RecentScansItemsKey({ (it as Api.VaultFile).id }, items),
                            contentType = RecentScansItemsContentType(RecentScansItemsDefaultKey, items),
                        ) { i ->
                            val itemScope = this
                            Box(Modifier.width(104.dp)) { RecentScansItemContent(items).Content(itemScope, i) }
                        }
                    }
                }
            } else {
                SignaturePad(sigState) { sigPadSize.value = it }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.weight(1f)) {
                        PrimaryButton("Clear", Icons.Filled.Draw, BtnVariant.Secondary) { sigState.strokes.clear(); sigSavedMessage.value = "" }
                    }
                    Box(Modifier.weight(1f)) {
                        PrimaryButton(if (sigSaving.value) "Saving…" else "Save to Vault", Icons.Filled.CloudUpload) {
                            if (!sigSaving.value && sigState.strokes.isNotEmpty()) {
                                sigSaving.value = true
                                error.value = ""
                                scope.launch { saveSignatureToVault(sigState, sigPadSize, sigSavedMessage, error, sigSaving) }
                            }
                        }
                    }
                }
                if (sigSavedMessage.value.isNotEmpty()) Text(sigSavedMessage.value, color = Tokens.success, fontSize = 12.sp)
            }
            if (error.value.isNotEmpty()) Text(error.value, color = Tokens.danger, fontSize = 12.sp)
        }
        BottomNav("")
    }
}

/** Starts the document scanner (DocumentScanner.start) and launches what it hands back; a failure shows in [errorState]. */
internal fun launchScanner(
    scope: CoroutineScope,
    context: Context,
    launcher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    errorState: MutableState<String>,
) {
    scope.launch {
        try {
            val sender = DocumentScanner.start(context) { launcher.launch(it) }
            launcher.launch(IntentSenderRequest.Builder(sender).build())
        } catch (e: Exception) {
            errorState.value = "Scanner unavailable: ${e.message ?: "unknown error"}"
        }
    }
}

/** The classifier's verdict: title, confidence and the fields it read. */
@Composable
private fun ClassificationCard(c: ClassificationResult) {
    Column(Modifier.fillMaxWidth().clip(Tokens.rCard).background(Tokens.bgTile).padding(12.dp)) {
        Text(c.title, color = Tokens.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text("Confidence ${(c.confidence * 100).toInt()}%", color = Tokens.text3, fontSize = 11.sp)
        c.fields.forEach { (label, value) ->
            Row(Modifier.padding(top = 6.dp)) {
                Text(label, color = Tokens.text2, fontSize = 12.sp, modifier = Modifier.width(96.dp))
                Text(value, color = Tokens.text, fontSize = 12.sp)
            }
        }
    }
}

/** A white pad that records finger strokes into [state] (in pad pixels) and reports its size. */
@Composable
private fun SignaturePad(state: SignaturePadState, onSize: (Size) -> Unit) {
    var current by remember { mutableStateOf<List<Offset>>(emptyList()) }
    Box(
        Modifier.fillMaxWidth().height(160.dp).clip(Tokens.rCard).background(Color.White)
            .border(0.5.dp, Tokens.border, Tokens.rCard)
            .onSizeChanged { onSize(Size(it.width.toFloat(), it.height.toFloat())) }
            .pointerInput(state) {
                detectDragGestures(
                    onDragStart = { current = listOf(it) },
                    onDrag = { change, _ -> current = current + change.position },
                    onDragEnd = { state.strokes.add(current); current = emptyList() },
                    onDragCancel = { state.strokes.add(current); current = emptyList() },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.matchParentSize()) {
            (state.strokes + listOf(current)).filter { it.isNotEmpty() }.forEach { stroke ->
                val path = Path().apply {
                    moveTo(stroke[0].x, stroke[0].y)
                    stroke.drop(1).forEach { lineTo(it.x, it.y) }
                }
                drawPath(path, Color.Black, style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round))
            }
        }
        if (state.strokes.isEmpty() && current.isEmpty()) Text("Sign here", color = Tokens.text3, fontSize = 13.sp)
    }
}
