package com.telriRen.gov.np.ui.notes

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PersistableBundle
import android.provider.ContactsContract

/** What a note line can become from its action sheet. */
enum class ActionKind { Reminder, Calendar, Task }

/** Hands a note line to other apps: the contacts editor, the share sheet, ChatGPT, the clipboard. */
object ContactsBridge {
    private fun start(ctx: Context, i: Intent) =
        ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    /** Opens the system "new contact" editor with the line as the name. */
    fun insertContact(ctx: Context, text: String) {
        start(ctx, Intent(ContactsContract.Intents.Insert.ACTION)
            .setType(ContactsContract.RawContacts.CONTENT_TYPE)
            .putExtra(ContactsContract.Intents.Insert.NAME, text))
    }

    /** Shares the line as plain text through the system chooser. */
    fun share(ctx: Context, text: String) {
        start(ctx, Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
    }

    /** Sends the prompt to the ChatGPT app; without it, falls back to the share chooser. */
    fun sendToChatGPT(ctx: Context, prompt: String) {
        val i = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, prompt).setPackage("com.openai.chatgpt")
        try { start(ctx, i) } catch (e: ActivityNotFoundException) { share(ctx, prompt) }
    }

    /** Copies the prompt so the user can paste it into another assistant. */
    fun sendToClipboard(ctx: Context, prompt: String) = ClipUtil.copy(ctx, prompt, sensitive = false)
}

/** Clipboard copy; sensitive text is flagged so the system hides it from the clipboard preview. */
object ClipUtil {
    fun copy(ctx: Context, text: String, sensitive: Boolean) {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        val clip = ClipData.newPlainText("note", text)
        if (sensitive && Build.VERSION.SDK_INT >= 33) {
            clip.description.extras = PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
        }
        cm.setPrimaryClip(clip)
    }
}
