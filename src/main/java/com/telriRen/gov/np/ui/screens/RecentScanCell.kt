package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.ui.theme.Tokens

/** One recent scan: its Vault image (authed download) and file name. */
@Composable
fun RecentScanCell(file: Api.VaultFile) {
    val ctx = LocalContext.current
    Column(Modifier.padding(4.dp)) {
        AsyncImage(
            model = Api.vaultDownloadRequest(ctx, file.id),
            contentDescription = file.name,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(0.75f).clip(RoundedCornerShape(8.dp)).background(Tokens.bgTile),
        )
        Text(file.name, color = Tokens.text2, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
