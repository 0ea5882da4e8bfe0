/*
 * Draws the photo at an index as a 300 by 210 dp image with rounded corners, loaded asynchronously
 * from the media address built from its url.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
internal fun LazyItemScope.MarketDetailPhotoItem(items: kotlin.collections.List<MarketApi.Photo>, index: Int) {
    val photo = items[index]
    // Crop fills the fixed box without distortion and trims whatever overflows; no content
    // description is given.
    AsyncImage(
        model = MarketApi.media(photo.url),
        contentDescription = null,
        modifier = Modifier
            .size(300.dp, 210.dp)
            .clip(RoundedCornerShape(10.dp)),
        contentScale = ContentScale.Crop
    )
}
