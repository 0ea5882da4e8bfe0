package com.telriRen.gov.np

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import kotlinx.coroutines.runBlocking

/**
 * Run the enqueued work under [uniqueName] now (the worker its request names, with its input), as
 * WorkManager does once its time or its constraints come: under Robolectric it runs none by itself.
 */
fun App.runWork(uniqueName: String): ListenableWorker.Result {
    val info = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(uniqueName).get().single { it.state == WorkInfo.State.ENQUEUED }
    val worker = Class.forName(info.tags.single { it.endsWith("Worker") })
        .getConstructor(Context::class.java, WorkerParameters::class.java)
    val work = java.util.concurrent.Executors.newSingleThreadExecutor()
    // Its database is off the main thread, as in WorkManager.
    val input = work.submit<Data> { WorkManagerImpl.getInstance(ctx).workDatabase.workSpecDao().getWorkSpec(info.id.toString())?.input ?: Data.EMPTY }.get()
    // Progress and the foreground notice are taken at once, as the system does.
    val done = { SettableFuture.create<Void>().apply { set(null) } }
    val params = WorkerParameters(info.id, input, info.tags, WorkerParameters.RuntimeExtras(), 1, 0, work,
        kotlinx.coroutines.Dispatchers.Default, WorkManagerTaskExecutor(work), object : WorkerFactory() { override fun createWorker(c: Context, n: String, p: WorkerParameters) = null },
        { _, _, _ -> done() }, { _, _, _ -> done() })
    return runBlocking { (worker.newInstance(ctx, params) as CoroutineWorker).doWork() }
}
