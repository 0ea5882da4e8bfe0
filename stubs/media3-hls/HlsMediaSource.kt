/** Stand-in of androidx.media3.exoplayer.hls (not served): only HlsMediaSource.Factory, as DefaultMediaSourceFactory loads it by name, handing the stream on to the served ProgressiveMediaSource. */
package androidx.media3.exoplayer.hls

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

class HlsMediaSource private constructor() {
    /** Built by DefaultMediaSourceFactory through its (DataSource.Factory) constructor for HLS items. */
    class Factory(dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        private val inner = ProgressiveMediaSource.Factory(dataSourceFactory)

        override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider): MediaSource.Factory =
            apply { inner.setDrmSessionManagerProvider(provider) }

        override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy): MediaSource.Factory =
            apply { inner.setLoadErrorHandlingPolicy(policy) }

        override fun getSupportedTypes(): IntArray = intArrayOf(C.CONTENT_TYPE_HLS)

        override fun createMediaSource(mediaItem: MediaItem): MediaSource = inner.createMediaSource(mediaItem)
    }
}
