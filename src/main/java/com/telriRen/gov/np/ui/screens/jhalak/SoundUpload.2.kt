package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.jhalak.JhalakApi

// Pick step of the sound upload screen: the header, the file name and progress
// while uploading, and the button that picks a file.
@Composable
private fun PickStep(
    status: JhalakApi.SoundUploadStatus?,
    progress: Float?,
    fileName: String,
    onPick: () -> Unit,
) {
    // A null status lets the button stay enabled, so picking is only blocked once a status is
    // loaded. Example: daily_limit 3 with uploads_today 3 blocks; a daily_limit of 0 always
    // blocks.
    val blocked = status != null && (status.suspended || status.uploads_today >= status.daily_limit)
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(72.dp).clip(CircleShape).background(Jx.darkCard),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.AudioFile, null,
                tint = Jx.accent, modifier = Modifier.size(34.dp),
            )
        }
        Spacer(Modifier.height(12.dp))
        Text("Share a sound you made", color = Jx.onDark, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "MP3, M4A, AAC, WAV, OGG/Opus or FLAC. You'll trim it next.",
            color = Jx.onDark2, fontSize = 13.sp, textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 4.dp),
        )
        Spacer(Modifier.height(16.dp))

        // A non-null progress swaps the pick button for the progress view, so no second file can
        // be picked during an upload.
        if (progress != null) {
            // With a blank file name, trim drops the trailing space and the text reads just
            // "Uploading".
            Text(
                ("Uploading " + (if (fileName.isNotBlank()) fileName else "")).trim(),
                color = Jx.onDark2, fontSize = 13.sp,
            )
            Spacer(Modifier.height(8.dp))
            // The check uses 0.999 rather than 1f, so a fraction a hair below 1 still counts as
            // finished.
            if (progress >= 0.999f) {
                // Upload finished; an indeterminate bar shows while the audio is checked.
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(), color = Jx.accent,
                    trackColor = Jx.darkCard,
                )
                Text(
                    "Checking the audio...", color = Jx.onDark2, fontSize = 12.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            } else {
                LinearProgressIndicator(
                    progress = { progress }, modifier = Modifier.fillMaxWidth(),
                    color = Jx.accent, trackColor = Jx.darkCard,
                )
                // toInt truncates, so 0.456 shows "45%". Values here are below 0.999, so the most
                // shown is "99%".
                Text(
                    "${(progress * 100).toInt()}%", color = Jx.onDark2,
                    fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp),
                )
            }
        } else {
            // While blocked, the button is only disabled; this step shows no reason text.
            Button(
                onClick = onPick, enabled = !blocked,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Jx.accent, contentColor = Color.Black,
                ),
            ) {
                Text("Choose sound file")
            }
        }
    }
}
