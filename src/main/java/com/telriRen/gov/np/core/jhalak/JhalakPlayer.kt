package com.telriRen.gov.np.core.jhalak

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.telriRen.gov.np.core.Api
import java.io.File

/**
 * Jhalak video engine — a small shared player factory.
 *
 *  - One on-disk [SimpleCache] (LRU 150 MB) shared across players.
 *  - Data flows through the certificate-pinned [Api.pinnedClient].
 *  - The session token rides as a default `Authorization` request property.
 */
object JhalakPlayer {
    /**
     * 150 MiB = 157,286,400 bytes.
     */
    private const val CACHE_BYTES = 150L * 1024 * 1024

    /**
     * Volatile lets the unlocked fast path see an instance published by another thread.
     */
    @Volatile
    private var cache: SimpleCache? = null

    /**
     * Application-wide mute preference, held as Compose state.
     */
    var muted by mutableStateOf(true)

    private fun cache(ctx: Context): SimpleCache =
        cache ?: synchronized(this) {
            // The re-check under the lock keeps one SimpleCache per folder, since SimpleCache
            // rejects a second instance on the same directory. The first caller's context decides
            // the location.
            cache ?: SimpleCache(
                File(ctx.cacheDir, "jhalak_media"),
                LeastRecentlyUsedCacheEvictor(CACHE_BYTES),
                StandaloneDatabaseProvider(ctx.applicationContext),
            ).also { cache = it }
        }

    private fun dataSourceFactory(ctx: Context): DataSource.Factory {
        val http = OkHttpDataSource.Factory(Api.pinnedClient())
        // The token is read when the factory is built, so each player keeps the token it was
        // created with. An empty or null token sends no header.
        Api.sessionToken?.takeIf { it.isNotEmpty() }?.let { token ->
            http.setDefaultRequestProperties(mapOf("Authorization" to "Bearer $token"))
        }
        // DefaultDataSource serves local URIs itself and sends only network URIs through the
        // pinned client.
        val upstream = DefaultDataSource.Factory(ctx, http)
        return CacheDataSource.Factory()
            .setCache(cache(ctx))
            .setUpstreamDataSourceFactory(upstream)
            // Stream through the upstream on cache errors.
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    /**
     * A new player over the pinned/cached media stack. [lowLatency] trims the
     * buffer targets; otherwise ExoPlayer's default load control is used.
     */
    fun create(ctx: Context, lowLatency: Boolean): ExoPlayer {
        val control = if (lowLatency) {
            // The builder requires both start thresholds to be no larger than the min buffer,
            // which must not exceed the max.
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    2_500, // min buffer
                    15_000, // max buffer
                    700, // start playback
                    1_500, // resume after rebuffer
                )
                .build()
        } else {
            DefaultLoadControl()
        }
        // The application context keeps the player from holding a caller's Activity.
        return ExoPlayer.Builder(ctx.applicationContext)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory(ctx)))
            .setLoadControl(control)
            .build()
    }
}
