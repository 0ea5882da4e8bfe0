package com.telriRen.gov.np.core

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Optimistic add/remove of followed user ids, synced through Api and cached
 * to SharedPreferences so the list is available across launches.
 */
object FollowsStore {
    private const val PREF_FILE = "follows_v1"
    private const val PREF_KEY  = "ids"

    val ids = mutableStateOf(setOf<String>())

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var ctx: Context? = null
    private val followSeq = HashMap<String, Int>()

    fun init(context: Context) {
        ctx = context.applicationContext
        val sp = ctx!!.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        // toSet gives a new Kotlin set, so the set SharedPreferences returned is never modified.
        ids.value = sp.getStringSet(PREF_KEY, emptySet()).orEmpty().toSet()
    }

    fun isFollowing(userId: String) = ids.value.contains(userId)

    @Synchronized
    fun follow(userId: String) {
        // Following twice is a no-op, so there is no second request and no rollback that could
        // drop the first.
        if (ids.value.contains(userId)) return
        ids.value = ids.value + userId
        persist()
        val seq = (followSeq[userId] ?: 0) + 1
        followSeq[userId] = seq
        // State and disk change before the call so the UI updates at once; any failure removes
        // just this id again, unless a later follow of the same id has started.
        scope.launch {
            try { Api.followsAdd(userId) } catch (_: Throwable) {
                synchronized(this@FollowsStore) {
                    if (followSeq[userId] == seq) {
                        ids.value = ids.value - userId   // rollback
                        persist()
                    }
                }
            }
        }
    }

    @Synchronized
    fun unfollow(userId: String) {
        if (!ids.value.contains(userId)) return
        ids.value = ids.value - userId
        persist()
        scope.launch {
            try { Api.followsRemove(userId) } catch (_: Throwable) {
                synchronized(this@FollowsStore) {
                    ids.value = ids.value + userId   // rollback
                    persist()
                }
            }
        }
    }

    fun toggle(userId: String) {
        if (isFollowing(userId)) unfollow(userId) else follow(userId)
    }

    /** Replace the cached list with the server's list. */
    fun refresh() {
        scope.launch {
            try {
                val server = Api.followsList()
                // Replaces everything, including optimistic changes not yet confirmed by Api.
                ids.value = server.toSet()
                persist()
            } catch (_: Throwable) { /* keep cache */ }
        }
    }

    private fun persist() {
        // Does nothing before init because ctx is still null; apply writes in the background.
        ctx?.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            ?.edit()?.putStringSet(PREF_KEY, ids.value)?.apply()
    }
}
