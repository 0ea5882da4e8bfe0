package com.telriRen.gov.np.ui.chat

import android.content.Context

/** Hidden message keys per chat, stored locally in shared preferences. */
object HiddenMessages {
   private const val PREF = "chat_hidden_msgs"
   /**
    * Returns an empty set when the chat has no entry. The copy keeps callers off the
    * preference-owned set.
    */
   fun load(ctx: Context, chat: String): Set<String> =
      ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
         .getStringSet(chat, emptySet())?.toSet() ?: emptySet()
   fun hide(ctx: Context, chat: String, key: String) {
      val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
      // Copy before adding, because the set returned by getStringSet must not be modified in
      // place.
      val s = (p.getStringSet(chat, emptySet()) ?: emptySet()).toMutableSet().apply { add(key) }
      // Cap the set so it can't grow unbounded.
      val capped = if (s.size > 2000) s.toList().takeLast(2000).toSet() else s
      p.edit().putStringSet(chat, capped).apply()
   }
}
