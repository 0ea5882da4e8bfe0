/*
 * Keeps a persisted queue of media upload jobs and drives one unique WorkManager job per upload.
 * The whole list lives in a StateFlow and is saved as a single JSON string in SharedPreferences.
 * enqueue adds a Job for a staged file, saves the list and starts a worker keyed by the job's
 * localId. pause, resume, cancel and remove then change the job's state or drop it, and start or
 * cancel that named work. init loads the list once, lazily. Each list change replaces the whole
 * list under the object's lock and is saved right after. It also posts low-importance notices that
 * open MainActivity.
 */
package com.telriRen.gov.np.core.jhalak

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.telriRen.gov.np.MainActivity
import com.telriRen.gov.np.R
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * On-device persistence and orchestration for Jhalak uploads.
 *
 * The queue survives app close (SharedPreferences); unfinished jobs get their WorkManager
 * work enqueued again on launch.
 */
object JhalakUploads {

    private const val PREFS = "jhalak.uploads"
    private const val KEY = "jobs"

    /** Where a queued upload sits in its lifecycle. */
    enum class State {
        Queued,
        Uploading,
        Waiting,
        Paused,
        Failed,
        Processing,
    }

    /**
     * A queued upload, fully self-contained: its [meta] travels with the file.
     * [received] counts against [sizeBytes] for progress.
     */
    @Serializable
    data class Job(
        val localId: String,
        val kind: String,
        val mime: String,
        val filePath: String,
        val sizeBytes: Long,
        val meta: JhalakApi.Meta,
        val uploadId: String? = null,
        val videoId: String? = null,
        val received: Long = 0L,
        // The server's chunk limit, kept from the bundle's creation for a resumed run.
        val chunkBytes: Long = 8_388_608L,
        val state: State = State.Queued,
        val error: String? = null,
        val createdAtMs: Long = System.currentTimeMillis(),
    ) {
        /**
         * For example, received 4_194_304 of sizeBytes 8_388_608 gives 0.5. A size of zero or less
         * gives 0 instead of dividing, and coerceIn caps the value at 1 if received runs past the
         * size.
         */
        val fraction: Float get() = if (sizeBytes <= 0) 0f else (received.toFloat() / sizeBytes).coerceIn(0f, 1f)
        /**
         * A blank title falls back to a name chosen from kind, and any kind other than clip or
         * story reads as "Video".
         */
        val label: String get() = meta.title.ifBlank {
            when (kind) {
                "clip" -> "Clip"
                "story" -> "Story"
                else -> "Video"
            }
        }
    }

    private val listSer = ListSerializer(Job.serializer())
    private val _jobs = MutableStateFlow<List<Job>>(emptyList())
    val jobs: StateFlow<List<Job>> = _jobs.asStateFlow()

    /**
     * Volatile so that the unlocked first check in init sees a true value written under the lock
     * by another thread.
     */
    @Volatile
    private var loaded = false

    /**
     * Uses double-checked loading, so only the first call reads prefs. A missing key or JSON that
     * fails to decode leaves an empty list rather than throwing.
     */
    fun init(ctx: Context) {
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            val sp = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val raw = sp.getString(KEY, null)
            val list = if (raw != null) runCatching { JhalakApi.json.decodeFromString(listSer, raw) }
                .getOrElse { emptyList() } else emptyList()
            _jobs.value = list
            loaded = true
        }
    }

    /**
     * Reads the current list snapshot without taking the lock.
     */
    fun job(ctx: Context, localId: String): Job? { init(ctx); return _jobs.value.firstOrNull { it.localId == localId } }

    @Synchronized
    internal fun update(ctx: Context, localId: String, f: (Job) -> Job): Job? {
        init(ctx)
        var out: Job? = null
        // Applies f only to the job whose localId matches and returns that new job. It returns
        // null when no job matches, but the unchanged list is still saved.
        _jobs.value = _jobs.value.map { if (it.localId == localId) f(it).also { n -> out = n } else it }
        // persist synchronizes on the same object, and the JVM lock is reentrant, so calling it
        // while holding the lock is fine.
        persist(ctx)
        return out
    }

    @Synchronized
    private fun persist(ctx: Context) {
        // apply writes to disk asynchronously. Readers see the new list through _jobs at once.
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, JhalakApi.json.encodeToString(listSer, _jobs.value))
            .apply()
    }

    /** App-private dir for the staged media copies. */
    fun uploadDir(ctx: Context): File =
        File(ctx.filesDir, "jhalak_up").apply { mkdirs() }

    /** Queue an upload whose media is already staged at [file]. Enqueues its worker. */
    fun enqueue(ctx: Context, kind: String, mime: String, file: File, meta: JhalakApi.Meta): Job {
        init(ctx)
        // sizeBytes is read from the file at this moment and is 0 if the file does not exist.
        val job = Job(
            localId = UUID.randomUUID().toString(),
            kind = kind,
            mime = mime,
            filePath = file.absolutePath,
            sizeBytes = file.length(),
            meta = meta,
        )
        synchronized(this) {
            // New jobs go to the front, so the list is newest first. Holding the lock keeps this
            // write from dropping a concurrent update.
            _jobs.value = listOf(job) + _jobs.value
            persist(ctx)
        }
        start(ctx, job.localId)
        return job
    }

    private fun workName(localId: String) = "jhalak-up-$localId"

    /**
     * The work runs only while a network is connected, and retries back off exponentially from 15
     * seconds.
     */
    private fun start(ctx: Context, localId: String) {
        val req = OneTimeWorkRequestBuilder<JhalakUploadWorker>()
            .setInputData(workDataOf("localId" to localId))
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
            .addTag("jhalak-upload")
            .build()
        // With KEEP, a request under a name that already has pending or running work is ignored.
        // Repeated calls, as from reviveOnLaunch, therefore do not run the same upload twice.
        WorkManager.getInstance(ctx)
            .enqueueUniqueWork(workName(localId), ExistingWorkPolicy.KEEP, req)
    }

    fun pause(ctx: Context, localId: String) {
        update(ctx, localId) { it.copy(state = State.Paused) }
        WorkManager.getInstance(ctx).cancelUniqueWork(workName(localId))
    }

    fun resume(ctx: Context, localId: String) {
        // Returns quietly if the job is unknown. The old error is cleared before the staged file
        // is checked.
        val j = update(ctx, localId) { it.copy(state = State.Queued, error = null) } ?: return
        if (!File(j.filePath).exists()) {
            // If the file is gone, the job is marked Failed and no worker is started.
            update(ctx, localId) { it.copy(state = State.Failed, error = "The file is no longer on this phone. Pick it again.") }
            return
        }
        start(ctx, localId)
    }

    suspend fun cancel(ctx: Context, localId: String) {
        // The work is stopped first. If the server already gave a videoId, a delete is tried and
        // any failure is ignored; the row is removed either way.
        WorkManager.getInstance(ctx).cancelUniqueWork(workName(localId))
        val j = job(ctx, localId) ?: return
        val vid = j.videoId
        if (vid == null) remove(ctx, localId) else {
            runCatching { JhalakApi.delete(vid) }
            remove(ctx, localId)
        }
    }

    /** Drop the row and its staged file; the server-side video is left alone. */
    fun remove(ctx: Context, localId: String) {
        // Deleting the staged file is best effort, and the row is dropped even if the delete
        // fails.
        job(ctx, localId)?.let { runCatching { File(it.filePath).delete() } }
        synchronized(this) {
            _jobs.value = _jobs.value.filterNot { it.localId == localId }
            persist(ctx)
        }
    }

    /** On app launch, drop jobs left in Processing and restart anything that was in flight. */
    fun reviveOnLaunch(ctx: Context) {
        init(ctx)
        // Removing Processing jobs also deletes their staged files. Paused and Failed jobs are
        // kept and are not restarted.
        _jobs.value
            .filter { it.state == State.Processing }
            .forEach { remove(ctx, it.localId) }
        _jobs.value
            .filter { it.state == State.Queued || it.state == State.Uploading || it.state == State.Waiting }
            .forEach { start(ctx, it.localId) }
    }

    // ---- Notifications ----

    const val CHANNEL_ID = "jhalak_uploads"

    internal fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Only creates the channel when none exists, so changes to its name or importance here do
        // not reach a channel created earlier.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Jhalak uploads", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "Upload progress and processing for your videos, clips and stories."
                    setShowBadge(false)
                },
            )
        }
    }

    internal fun openUploadsIntent(ctx: Context): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java).apply {
            putExtra("jhalak_open", "mine")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The fixed request code with FLAG_UPDATE_CURRENT makes every call return the same
        // PendingIntent, with its extras refreshed.
        return PendingIntent.getActivity(
            ctx, 7301, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** A one-off notice that opens the uploads screen when tapped. */
    fun notifyNotice(ctx: Context, title: String, text: String) {
        ensureChannel(ctx)
        // The id is the low 8 bits of the text's hash plus 7400, so it falls in 7400 to 7655. For
        // example, a hash ending in 0x34 gives 7452. A notice whose text maps to the same id
        // replaces the earlier one.
        val id = (text.hashCode() and 0xff) + 7400
        // On Android 13 and later, the notice is silently skipped without POST_NOTIFICATIONS
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val n = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(openUploadsIntent(ctx))
            .build()
        // Any exception thrown while posting is swallowed.
        runCatching { ctx.getSystemService(NotificationManager::class.java)?.notify(id, n) }
    }
}
