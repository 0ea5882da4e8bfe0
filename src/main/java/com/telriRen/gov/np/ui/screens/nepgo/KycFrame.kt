package com.telriRen.gov.np.ui.screens.nepgo

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.NepGoApi

/** The capture panel's photo frame (new capture, the photo on file, or an empty frame) and the front-camera contract. */

/** Shows the new capture, else the document on file, else an empty frame; selfies sit in a circle. */
@Composable
internal fun kycFrame(
    photoMod: Modifier, target: DocTarget, previewState: MutableState<ImageBitmap?>, circleMod: Modifier,
    doc: NepGoApi.KycDoc?, session: NepGoSession,
) {
    Box(photoMod.background(Ng.line), contentAlignment = Alignment.Center) {
        val inner = if (target.selfie) circleMod else Modifier.matchParentSize()
        val preview = previewState.value
        when {
            preview != null -> Image(preview, target.title, inner, contentScale = ContentScale.Crop)
            doc != null -> KycThumb(session, doc.id, target.title, inner, showRetry = true)
            else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(if (target.cameraOnly) NgIcons.selfie else NgIcons.idCard, null, Modifier.size(40.dp), tint = Ng.faint)
                Spacer(Modifier.height(6.dp))
                Text(target.title, color = Ng.muted, fontSize = 13.sp)
            }
        }
    }
}

/** The system camera, asked to open on the front lens (for selfies and the photo holding the ID). */
class TakeSelfie : ActivityResultContracts.TakePicture() {
    override fun createIntent(context: Context, input: Uri): Intent =
        super.createIntent(context, input)
            .putExtra("android.intent.extras.CAMERA_FACING", 1)
            .putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
            .putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
}
