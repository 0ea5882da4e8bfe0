package com.telriRen.gov.np.core.jhalak

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.telriRen.gov.np.core.Api
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Uploads one queued Jhalak video in chunks as a foreground worker, resuming from the offset the
 * server reports.
 */
class JhalakUploadWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    private val localId: String = inputData.getString("localId") ?: ""

    // Derived from the local id so each upload keeps its own notification.
    private val notifId: Int = 7200 + (localId.hashCode() and 127)

    override suspend fun getForegroundInfo(): ForegroundInfo = foreground(null)

    private fun foreground(job: JhalakUploads.Job?): ForegroundInfo {
        JhalakUploads.ensureChannel(applicationContext)
        // fraction is expected in 0..1. A null job shows 0% with an indeterminate bar.
        val pct = ((job?.fraction ?: 0f) * 100).toInt()
        // The "Pause" action cancels this work.
        val cancel = WorkManager.getInstance(applicationContext).createCancelPendingIntent(id)
        val notification = NotificationCompat.Builder(applicationContext, "jhalak_uploads")
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Uploading to Jhalak")
            .setContentText(if (job == null) "Preparing" else "${job.label} · $pct%")
            .setProgress(100, pct, job == null)
            .setOngoing(true)
            // Progress updates would otherwise alert again on every tick.
            .setOnlyAlertOnce(true)
            .setContentIntent(JhalakUploads.openUploadsIntent(applicationContext))
            .addAction(0, "Pause", cancel)
            .build()
        // From API 29 the foreground service type is given explicitly.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(notifId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(notifId, notification)
        }
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            // Success, not failure, when the job record is gone, so WorkManager does not retry a
            // job that no longer exists.
            val start = JhalakUploads.job(applicationContext, localId) ?: return@withContext Result.success()
            // A paused job ends without a retry. It runs again only when this work is re-enqueued.
            if (start.state == JhalakUploads.State.Paused) return@withContext Result.success()

            // setForeground is best-effort: a failure to go foreground must not fail the upload.
            runCatching { setForeground(foreground(start)) }

            val file = File(start.filePath)
            if (!file.exists()) {
                JhalakUploads.update(applicationContext, localId) {
                    it.copy(state = JhalakUploads.State.Failed, error = "The file is no longer on this phone.")
                }
                return@withContext Result.failure()
            }

            try {
                var job = JhalakUploads.update(applicationContext, localId) {
                    it.copy(state = JhalakUploads.State.Uploading, error = null)
                } ?: start
                // The limit stored when the bundle was created, 8 MiB until then.
                var chunk = job.chunkBytes

                if (job.uploadId == null) {
                    val created = JhalakApi.createUpload(job.kind, job.sizeBytes, job.mime, job.meta)
                    // The server's limit is clamped to 256 KiB..8 MiB, so a reported 100 KiB
                    // becomes 262,144 bytes.
                    chunk = created.upload.max_chunk_bytes.coerceIn(256 * 1024L, 8_388_608L)
                    job = JhalakUploads.update(applicationContext, localId) {
                        it.copy(
                            uploadId = created.upload.id,
                            videoId = created.video.id,
                            received = created.upload.received,
                            chunkBytes = chunk,
                        )
                    } ?: job
                }
                val uploadId = job.uploadId!!

                // Ask the server where it stands rather than trusting the local offset.
                val status = try {
                    JhalakApi.uploadStatus(uploadId)
                } catch (e: JhalakApi.JhalakError) {
                    // A missing bundle resets the ids and received count to 0, so the next run
                    // creates a new bundle and sends the whole file again.
                    if (e.notFound) {
                        // The bundle is gone: drop the id and let the retry start a fresh one.
                        JhalakUploads.update(applicationContext, localId) {
                            it.copy(uploadId = null, videoId = null, received = 0)
                        }
                        return@withContext Result.retry()
                    }
                    throw e
                }
                // The loop starts from the server's count, not the local received value.
                var received = status.received
                val total = job.sizeBytes

                RandomAccessFile(file, "r").use { raf ->
                    while (received < total) {
                        // Checked between chunks, so a stop takes effect after the current PUT
                        // ends.
                        if (isStopped) return@withContext Result.success()

                        // Never more than 8,388,608 bytes, so toInt cannot overflow. With
                        // 20,000,000 total and 16,777,216 received, the last chunk is 3,222,784
                        // bytes.
                        val size = minOf(chunk, total - received).toInt()
                        val buf = ByteArray(size)
                        // Seek on every pass because putChunk may return an offset other than
                        // received + size.
                        raf.seek(received)
                        raf.readFully(buf)
                        received = putChunk(uploadId, buf, received, total)
                        job = JhalakUploads.update(applicationContext, localId) {
                            it.copy(received = received, state = JhalakUploads.State.Uploading)
                        } ?: job
                        setProgress(workDataOf("received" to received, "total" to total))
                        runCatching { setForeground(foreground(job)) }
                    }
                }

                val video = JhalakApi.completeUpload(uploadId)
                JhalakUploads.update(applicationContext, localId) {
                    it.copy(
                        state = JhalakUploads.State.Processing,
                        videoId = video.id,
                        received = total,
                    )
                }
                // The bytes are on the server, so the local copy is no longer needed.
                runCatching { file.delete() }
                JhalakUploads.notifyNotice(applicationContext, "Upload finished", "${job.label} is processing. We'll let you know when it's ready.")
                Result.success()
            } catch (e: JhalakApi.JhalakError) {
                // A stop often surfaces as a failed call. It is recorded as paused or waiting
                // instead of failed.
                if (isStopped) {
                    markStopped()
                    return@withContext Result.success()
                }
                // && binds tighter than ||, so this fails on any 4xx other than 408, 429, "busy"
                // and "offset_mismatch", or on "unsupported_media" once the run count reaches 3.
                // Everything else is retried.
                if (e.status in 400..499 && e.status != 408 && e.status != 429 &&
                    e.code != "busy" && e.code != "offset_mismatch" ||
                    e.code == "unsupported_media" && runAttemptCount >= 3
                ) {
                    JhalakUploads.update(applicationContext, localId) {
                        it.copy(state = JhalakUploads.State.Failed, error = e.message)
                    }
                    // A rejected bundle is dead, so its id is dropped rather than replayed.
                    if (e.code == "invalid_media" || e.code == "moderation_blocked") {
                        JhalakUploads.update(applicationContext, localId) {
                            it.copy(uploadId = null, videoId = null, received = 0)
                        }
                    }
                    Result.failure()
                } else {
                    // Transient: 5xx, 408, 429, "busy" or an offset mismatch.
                    JhalakUploads.update(applicationContext, localId) {
                        it.copy(state = JhalakUploads.State.Waiting, error = e.message)
                    }
                    Result.retry()
                }
            } catch (e: IOException) {
                // Same handling as above, because cancelling an in-flight call shows up as an
                // IOException.
                if (isStopped) {
                    markStopped()
                    Result.success()
                } else {
                    JhalakUploads.update(applicationContext, localId) {
                        it.copy(state = JhalakUploads.State.Waiting, error = "Connection lost. Retrying.")
                    }
                    Result.retry()
                }
            }
        } catch (e: CancellationException) {
            // The state is recorded, then the exception is rethrown so coroutine cancellation
            // still reaches WorkManager.
            markStopped()
            throw e
        }
    }

    /**
     * Records a stop. A job already Paused is left as it is; otherwise it becomes Paused when the
     * work was cancelled by the app, and Waiting for any other stop.
     */
    private fun markStopped() {
        // Stop reason 1 is a cancellation by the app, e.g. the notification's Pause action.
        val dismissed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            stopReason == 1
        // Runs outside the upload try, so it is reached from every stop path, including
        // cancellation.
        JhalakUploads.update(applicationContext, localId) {
            if (it.state == JhalakUploads.State.Paused) it
            else it.copy(
                state = if (dismissed) JhalakUploads.State.Paused else JhalakUploads.State.Waiting,
            )
        }
    }

    /**
     * PUTs one chunk and returns the offset to carry on from. On an offset mismatch the server's
     * offset wins; when the server is busy, it waits and then asks for the current offset.
     */
    private suspend fun putChunk(uploadId: String, buf: ByteArray, start: Long, total: Long): Long {
        // The range end is inclusive. A first 8 MiB chunk of a 20,000,000-byte file sends "bytes
        // 0-8388607/20000000".
        val end = start + buf.size - 1
        val body = buf.toRequestBody("application/octet-stream".toMediaType())
        // Longer timeouts for large chunks on slow links.
        val client = Api.pinnedClient().newBuilder()
            .writeTimeout(90, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .build()
        client.newCall(
            JhalakApi.authed(Request.Builder().url("${Api.baseUrl()}/v1/jhalak/uploads/$uploadId"))
                .header("Content-Range", "bytes $start-$end/$total")
                .put(body)
                .build(),
        ).execute().use { r ->
            val text = r.body?.string().orEmpty()
            // Signals the expired session but still falls through, so the error below is thrown as
            // usual.
            if (r.code == 401) Api.onUnauthorized()
            if (r.isSuccessful) return JhalakApi.json.decodeFromString(JhalakApi.ChunkResult.serializer(), text).received
            val err = JhalakApi.errorOf(r.code, text)
            when {
                // The server's offset replaces ours, and the loop re-reads the file from there.
                err.code == "offset_mismatch" && err.received != null -> return err.received
                err.code == "busy" -> {
                    // After a 2 s pause, the server's current offset is used rather than resending
                    // blindly.
                    delay(2_000)
                    return JhalakApi.uploadStatus(uploadId).received
                }
                else -> throw err
            }
        }
    }
}
