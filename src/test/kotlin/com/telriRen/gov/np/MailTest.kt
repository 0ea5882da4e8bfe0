package com.telriRen.gov.np

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import com.telriRen.gov.np.core.BiometricVault
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import backend.chats
import org.junit.After
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Mail: activate the mailbox, then see it. */
@RunWith(RobolectricTestRunner::class)
class MailTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @Test fun activateMailAndOpenTheInbox() {
        app.storeSession("+9779801000012")
        app.start()
        app.scenario.onActivity { it.router.openMail() }
        app.waitFor("Claim ")
        app.tap("Claim ")
        compose.waitUntil(10_000) { com.telriRen.gov.np.mail.MailRepo.account?.activated == true }
        app.waitFor("Inbox")
    }
}

/** Two mail users for the job tests: the app's own (claimed through the screens) and another one talking to the stand-in directly. */
internal class MailPeople(val app: App, val compose: androidx.compose.ui.test.junit4.ComposeTestRule) {
    /** The other user, talking to the stand-in directly: its session token and its activated address. */
    class Other(val token: String, val address: String)

    /** Sign [phone] in and claim its mail address on the stand-in (before the app's own user signs in). */
    fun other(phone: String): Other {
        val token = app.storeSession(phone).second
        return Other(token, call(token, "POST", "/v1/mail/activate").getValue("address").jsonPrimitive.content)
    }

    /** One request to the stand-in as the holder of [token]. */
    fun call(token: String, method: String, path: String, body: String? = null): JsonObject {
        val rb = (body ?: "{}").toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url(app.backend.url + path).header("Authorization", "Bearer $token")
            .method(method, if (method == "GET" || method == "DELETE") null else rb).build()
        return OkHttpClient().newCall(req).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }
    }

    /** [from] mails [to] at once (no undo window). */
    fun mail(from: Other, to: String, subject: String, text: String) {
        call(from.token, "POST", "/v1/mail/send",
            """{"to":[{"email":"$to"}],"subject":"$subject","text":"$text","html":"<p>$text</p>","undo_window_s":0}""")
    }

    /** [from] mails [to] at once a text file [name] holding [text]; [to] opens it in the reader from a fresh list. */
    fun receiveAttachmentAndOpen(from: Other, to: String, subject: String, name: String, text: String) {
        val up = OkHttpClient().newCall(Request.Builder().url(app.backend.url + "/v1/mail/uploads?name=$name")
            .header("Authorization", "Bearer ${from.token}").post(text.toByteArray().toRequestBody("text/plain".toMediaType())).build())
            .execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject.getValue("upload_id").jsonPrimitive.content }
        call(from.token, "POST", "/v1/mail/send", """{"to":[{"email":"$to"}],"subject":"$subject","text":"Attached.",""" +
            """"html":"<p>Attached.</p>","attachments":[{"upload_id":"$up"}],"undo_window_s":0}""")
        app.back(); app.scenario.onActivity { it.router.openMail() }
        app.waitFor(subject, 30_000)
        app.tap(subject)
        app.waitFor(name, 30_000)
    }

    /** [from] mails [to], who opens it in the reader from a fresh list. */
    fun receiveAndOpen(from: Other, to: Other, subject: String, text: String) {
        mail(from, to.address, subject, text)
        app.back(); app.scenario.onActivity { it.router.openMail() }
        app.waitFor(subject, 30_000)
        app.tap(subject)
        app.waitFor("Forward", 30_000)
    }

    /** The threads of [mailbox] as [token]'s holder sees them. */
    fun threads(token: String, mailbox: String) =
        call(token, "GET", "/v1/mail/threads?mailbox=$mailbox").getValue("threads").jsonArray.map { it.jsonObject }

    fun subjects(token: String, mailbox: String) = threads(token, mailbox).map { it.getValue("subject").jsonPrimitive.content }

    /** How many drafts [token]'s holder has on the server. */
    fun drafts(token: String) = call(token, "GET", "/v1/mail/mailboxes").getValue("mailboxes").jsonArray
        .map { it.jsonObject }.first { it.getValue("role").jsonPrimitive.content == "drafts" }.getValue("total_threads").jsonPrimitive.content.toInt()

    /** How many sends the server holds for [token]'s holder (undo window or scheduled). */
    fun outbox(token: String) = call(token, "GET", "/v1/mail/outbox").getValue("items").jsonArray.size

    /** Sign [phone] in, open Mail and claim the address; returns the session token and the address. */
    fun claim(phone: String): Other {
        val token = app.storeSession(phone).second
        app.start()
        app.scenario.onActivity { it.router.openMail() }
        app.waitFor("Claim ", 30_000)
        app.tap("Claim ")
        compose.waitUntil(20_000) { com.telriRen.gov.np.mail.MailRepo.account?.activated == true }
        app.waitFor("Inbox", 20_000)
        return Other(token, com.telriRen.gov.np.mail.MailRepo.account!!.address!!)
    }

    fun tapDesc(desc: String) {
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription(desc)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasContentDescription(desc))[0].performClick()
        compose.waitForIdle()
    }
}

/** Mail: list a mailbox and switch folders in the drawer (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailListTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun listAMailboxAndSwitchFolders() {
        val b = mp.other("+9779815000002")
        val a = mp.claim("+9779815000001")
        mp.mail(b, a.address, "Ward budget draft", "Please check the numbers.")
        app.back(); app.scenario.onActivity { it.router.openMail() }   // come back to a fresh list
        app.waitFor("Ward budget draft", 30_000)
        app.waitFor("Please check the numbers.")
        mp.tapDesc("Mailboxes")
        app.tap("Sent")
        app.waitFor("Nothing in Sent", 20_000)
        assertFalse(app.texts().any { "Ward budget draft" in it })
    }
}

/** Mail: read a conversation (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailReadTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun readAConversation() {
        val b = mp.other("+9779815000004")
        val a = mp.claim("+9779815000003")
        mp.receiveAndOpen(b, a, "Road repair schedule", "Work starts on Monday.")
        // Opening the conversation marks it read on the server.
        compose.waitUntil(20_000) { mp.threads(a.token, "inbox").single().getValue("unread").jsonPrimitive.content == "false" }
    }
}

/** Mail: compose and send: the outbox delivers through the stand-in (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailSendTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun composeAndSendReachesTheOtherUser() {
        val b = mp.other("+9779815000006")
        mp.claim("+9779815000005")
        app.tap("Compose")
        app.type("0", b.address)
        app.type("1", "Water tariff notice")
        app.type("2", "The new tariff starts next month.")
        app.tap("Send")
        // The outbox hands it to the server, which holds it for the undo window and then delivers it.
        compose.waitUntil(60_000) { "Water tariff notice" in mp.subjects(b.token, "inbox") }
    }
}

/** Mail: reply to a conversation (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailReplyTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun replyToAConversation() {
        val b = mp.other("+9779815000008")
        val a = mp.claim("+9779815000007")
        mp.receiveAndOpen(b, a, "Tea stall licence", "Is the licence ready?")
        app.tap("Reply")
        app.waitFor("Write your message", 20_000)
        app.type("2", "Yes, collect it on Sunday.")
        app.tap("Send")
        // The reply joins the same conversation in the other user's inbox.
        compose.waitUntil(60_000) {
            mp.threads(b.token, "inbox").any { it.getValue("message_count").jsonPrimitive.content == "2" }
        }
    }
}

/** Mail: search mail (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailSearchTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun searchMail() {
        val b = mp.other("+9779815000010")
        val a = mp.claim("+9779815000009")
        mp.mail(b, a.address, "Water tariff notice", "Tariffs change in Magh.")
        mp.mail(b, a.address, "Ward budget draft", "Numbers attached.")
        mp.tapDesc("Search mail")
        app.type("0", "tariff")
        app.waitFor("Water tariff notice", 30_000)
        assertFalse(app.texts().any { "Ward budget draft" in it })
    }
}

/** Mail: archive one conversation and delete another from the reader (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailMoveTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun archiveOneConversationAndDeleteAnother() {
        val b = mp.other("+9779815000012")
        val a = mp.claim("+9779815000011")
        mp.mail(b, a.address, "Old circular", "For the record.")
        mp.mail(b, a.address, "Prize offer", "Click here.")
        app.back(); app.scenario.onActivity { it.router.openMail() }
        app.waitFor("Old circular", 30_000)
        app.tap("Old circular")
        mp.tapDesc("Archive")
        compose.waitUntil(20_000) { "Old circular" in mp.subjects(a.token, "archive") }
        app.waitFor("Prize offer", 20_000)
        app.tap("Prize offer")
        mp.tapDesc("Delete")
        compose.waitUntil(20_000) { "Prize offer" in mp.subjects(a.token, "trash") }
        assertFalse(mp.subjects(a.token, "inbox").any { it == "Old circular" || it == "Prize offer" })
    }
}

/** Mail: discarding a message being written also takes its autosaved draft out of Drafts (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailDiscardTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun discardAMessageTakesItsDraftOutOfDrafts() {
        val a = mp.claim("+9779815000015")
        fun drafts() = mp.call(a.token, "GET", "/v1/mail/mailboxes").getValue("mailboxes").jsonArray
            .map { it.jsonObject }.first { it.getValue("role").jsonPrimitive.content == "drafts" }.getValue("total_threads").jsonPrimitive.content.toInt()
        app.tap("Compose")
        app.type("1", "Half-written notice")
        app.type("2", "The ward office will")
        // Autosave puts it in Drafts after a quiet moment (the waits let the main looper run the screen's coroutines).
        compose.waitUntil(30_000) { compose.waitForIdle(); drafts() == 1 }
        app.tap("Discard")
        app.waitFor("Discard this message?")
        compose.onAllNodes(hasText("Discard"))[1].performClick()
        compose.waitUntil(30_000) { compose.waitForIdle(); drafts() == 0 }
    }
}

/** Mail: a message left unsent is kept in Drafts and opens there as a draft (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailDraftsTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun aMessageLeftUnsentShowsInDrafts() {
        mp.claim("+9779815000041")
        app.tap("Compose")
        app.type("1", "Budget notes")
        app.type("2", "Figures to follow")
        app.back()
        app.waitFor("Saved to Drafts", 30_000)
        mp.tapDesc("Mailboxes")
        app.tap("Drafts")
        app.waitFor("Budget notes", 30_000)
        app.tap("Budget notes")
        compose.waitUntil(30_000) { app.texts().any { it.trim() == "Draft" } }
    }
}

/** Mail: the signature and the vacation responder (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailSettingsTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun signatureAndVacationReply() {
        val a = mp.claim("+9779815000013")
        mp.tapDesc("Mailboxes")
        app.tap("Settings")
        app.waitFor("Save signature", 20_000)
        // Save is enabled once the stored signature has loaded.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Save signature") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        app.type("0", "Sita Sharma, Ward 4 office")
        app.tap("Save signature")
        compose.waitUntil(20_000) { "Ward 4 office" in mp.call(a.token, "GET", "/v1/mail/signatures").toString() }
        app.tap("Send automatic replies")
        app.type("2", "Away until Sunday.")
        app.tap("Save vacation responder")
        compose.waitUntil(20_000) {
            val v = mp.call(a.token, "GET", "/v1/mail/vacation").getValue("vacation").jsonObject
            v["enabled"]?.jsonPrimitive?.content == "true" && "Away until Sunday." in v.toString()
        }
    }
}

/** Mail: a mail arriving while the app shows another screen raises a notification; tapping it opens the conversation (a class of its own: one socket per process). */
@RunWith(RobolectricTestRunner::class)
class MailNotifyTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @After fun close() { runCatching { app.scenario.close() } }

    @Test fun newMailNotifiesAndTheTapOpensTheConversation() {
        shadowOf(app.ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val b = mp.other("+9779851000002")
        val a = mp.claim("+9779851000001")
        val me = app.router.userId
        compose.waitUntil(60_000) { app.backend.chats.sockets[me].orEmpty().isNotEmpty() }
        app.scenario.onActivity { it.router.go(Screen.Hub) }   // away from Mail, so the notice isn't suppressed
        compose.waitForIdle()
        mp.mail(b, a.address, "Ward meeting moved", "The meeting is now on Friday.")
        val nm = shadowOf(app.ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
        compose.waitUntil(60_000) { compose.waitForIdle(); nm.allNotifications.any { title(it).startsWith("New email from") } }
        val n = nm.allNotifications.first { title(it).startsWith("New email from") }
        app.scenario.close()
        app.start(shadowOf(n.contentIntent).savedIntent)
        app.waitFor("Ward meeting moved", 60_000)
        app.waitFor("Forward", 60_000)
        assertEquals(Screen.Mail, app.router.screen)
    }
}

/** Mail: a mail notification tapped while the app is locked opens its conversation after the fingerprint (a class of its own: one socket per process). */
@RunWith(RobolectricTestRunner::class)
class MailLockedNotifyTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun aMailNotificationTappedWhileLockedOpensItsThreadAfterUnlock() {
        FakeAndroidKeyStore.install()
        val b = mp.other("+9779851000031")
        val a = mp.other("+9779851000032")   // the phone's account, signed in last
        mp.mail(b, a.address, "Budget figures", "The figures are attached.")
        val thread = mp.threads(a.token, "inbox").single().getValue("thread_id").jsonPrimitive.content
        Shadow.extract<ShadowBiometricManager>(app.ctx.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        BiometricVault.save(app.ctx, a.token)
        app.start(Intent(app.ctx, MainActivity::class.java).putExtra(com.telriRen.gov.np.mail.MailNotifier.EXTRA_THREAD, thread))
        assertEquals(Screen.Unlock, app.router.screen)
        compose.waitUntil(60_000) { ShadowBiometricPrompt.getCurrentPrompt() != null || run { app.texts(); false } }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        app.waitFor("Budget figures", 60_000)
        app.waitFor("Forward", 60_000)
        assertEquals(Screen.Mail, app.router.screen)
    }
}

/** Mail: forward a conversation to the other user (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailForwardTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun forwardAConversationReachesTheOtherUser() {
        val b = mp.other("+9779815000018")
        val a = mp.claim("+9779815000017")
        val c = mp.other("+9779815000019")
        mp.receiveAndOpen(b, a, "Bridge inspection", "The report is due on Friday.")
        app.tap("Forward")
        app.waitFor("Fwd: Bridge inspection", 20_000)
        app.type("0", c.address)
        app.tap("Send")
        // The forward reaches the third user and carries the original message's text.
        compose.waitUntil(60_000) { "Fwd: Bridge inspection" in mp.subjects(c.token, "inbox") }
        val id = mp.threads(c.token, "inbox").single().getValue("thread_id").jsonPrimitive.content
        val sent = mp.call(c.token, "GET", "/v1/mail/threads/$id").getValue("thread").jsonObject.getValue("messages").jsonArray.single().jsonObject
        assertTrue("The report is due on Friday." in sent.getValue("text").jsonPrimitive.content)
        // The forwarded header keeps one line each in the HTML part.
        assertTrue("<br>Subject: Bridge inspection<br>" in sent.getValue("html").jsonPrimitive.content)
    }
}

/** Mail: undo a send right after Send (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailUndoSendTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun undoASendRightAfterSend() {
        val b = mp.other("+9779815000022")
        val a = mp.claim("+9779815000021")
        app.tap("Compose")
        app.type("0", b.address)
        app.type("1", "Wrong budget figures")
        app.type("2", "Please ignore the attached numbers.")
        app.tap("Send")
        app.waitFor("Undo", 60_000)
        app.tap("Undo")
        // The message comes back to the composer and into Drafts; the server holds nothing to deliver.
        app.waitFor("Sending undone", 30_000)
        app.waitFor("[Wrong budget figures]")
        assertEquals(0, mp.outbox(a.token))
        assertEquals(1, mp.drafts(a.token))
        assertFalse("Wrong budget figures" in mp.subjects(b.token, "inbox"))
    }
}

/** Mail: schedule a send, then cancel it from the outbox (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailScheduleSendTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun scheduleASendThenCancelItFromTheOutbox() {
        val b = mp.other("+9779815000024")
        val a = mp.claim("+9779815000023")
        app.tap("Compose")
        app.type("0", b.address)
        app.type("1", "Holiday notice")
        app.type("2", "The office is closed on Tuesday.")
        mp.tapDesc("Schedule send")
        // The time step starts at the next full hour of the picked day, which from 23:00 is a
        // midnight already gone: then the test picks tomorrow (the picker's days are UTC days).
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("UTC"))
        val now = java.util.Calendar.getInstance()
        if (now.get(java.util.Calendar.HOUR_OF_DAY) == 23) app.tap("${now.get(java.util.Calendar.DAY_OF_MONTH) + 1}")
        app.tap("OK")       // today, or tomorrow from 23:00
        app.tap("Done")     // the next full hour
        compose.waitUntil(60_000) { mp.outbox(a.token) == 1 }
        mp.tapDesc("Mailboxes")
        app.tap("Open Outbox")
        app.waitFor("Holiday notice", 30_000)
        app.waitFor("Scheduled for")
        app.tap("Cancel")
        app.waitFor("Send cancelled", 30_000)
        assertEquals(0, mp.outbox(a.token))
        assertEquals(1, mp.drafts(a.token))
    }
}

/** Mail: flag a conversation from the reader; it then shows under Starred (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailFlagTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun flagAConversationShowsItUnderStarred() {
        val b = mp.other("+9779815000026")
        val a = mp.claim("+9779815000025")
        mp.receiveAndOpen(b, a, "Permit renewal", "Renew before Baisakh.")
        mp.tapDesc("More")
        app.tap("Flag")
        compose.waitUntil(20_000) { mp.threads(a.token, "inbox").single().getValue("flagged").jsonPrimitive.content == "true" }
        app.back()
        mp.tapDesc("Mailboxes")
        app.tap("Starred")
        app.waitFor("Renew before Baisakh.", 30_000)
    }
}

/** Mail: report a conversation as spam, then take it back out of Spam (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailSpamTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun reportSpamThenNotSpam() {
        val b = mp.other("+9779815000028")
        val a = mp.claim("+9779815000027")
        mp.receiveAndOpen(b, a, "Lottery win", "Send your bank details.")
        mp.tapDesc("More")
        app.tap("Report spam")
        app.waitFor("Reported as spam", 30_000)
        mp.tapDesc("Mailboxes")
        app.tap("Spam")
        app.waitFor("Send your bank details.", 30_000)
        app.tap("Lottery win")
        app.waitFor("Forward", 30_000)
        mp.tapDesc("More")
        app.tap("Not spam")
        app.waitFor("Moved to Inbox", 30_000)
        compose.waitUntil(20_000) { "Lottery win" in mp.subjects(a.token, "inbox") && mp.subjects(a.token, "junk").isEmpty() }
    }
}

/** Mail: snooze a conversation from the reader, then undo it (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailSnoozeTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun snoozeAConversationThenUndo() {
        val b = mp.other("+9779815000030")
        val a = mp.claim("+9779815000029")
        mp.receiveAndOpen(b, a, "Site visit", "Meet at the ward office.")
        mp.tapDesc("More")
        app.tap("Snooze")
        app.tap("Tomorrow morning")
        app.waitFor("Snoozed until", 30_000)
        assertEquals(listOf("Site visit"), mp.subjects(a.token, "snoozed"))
        assertFalse("Site visit" in mp.subjects(a.token, "inbox"))
        app.tap("Undo")
        compose.waitUntil(20_000) { "Site visit" in mp.subjects(a.token, "inbox") }
        app.waitFor("Meet at the ward office.", 30_000)
    }
}

/** Mail: remote images load once on request, or always for a trusted sender (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailRemoteImagesTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun showImagesOnceThenAlwaysForTheSender() {
        val b = mp.other("+9779815000032")
        val a = mp.claim("+9779815000031")
        mp.call(b.token, "POST", "/v1/mail/send", """{"to":[{"email":"${a.address}"}],"subject":"New ward map","text":"See the map.",""" +
            """"html":"<p>See the map.</p><img src=\"https://maps.example.org/ward4.png\">","undo_window_s":0}""")
        app.back(); app.scenario.onActivity { it.router.openMail() }
        app.waitFor("New ward map", 30_000)
        app.tap("New ward map")
        app.waitFor("Remote images blocked", 30_000)
        app.tap("Show images")
        compose.waitUntil(10_000) { app.texts().none { "Remote images blocked" in it } }
        // Shown once: the next opening blocks them again.
        app.back()
        app.tap("New ward map")
        app.waitFor("Remote images blocked", 30_000)
        app.tap("Always show from this sender")
        compose.waitUntil(10_000) { app.texts().none { "Remote images blocked" in it } }
        // The trust reaches the server: it now sends this sender's mail with images allowed.
        val id = mp.threads(a.token, "inbox").single().getValue("thread_id").jsonPrimitive.content
        compose.waitUntil(20_000) {
            mp.call(a.token, "GET", "/v1/mail/threads/$id").getValue("thread").jsonObject.getValue("messages").jsonArray
                .single().jsonObject.getValue("images_allowed").jsonPrimitive.content == "true"
        }
    }
}

/** Mail: the top bar's bell counts unread mail (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailUnreadBadgeTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun theTopBarCountsUnreadMail() {
        val b = mp.other("+9779815000034")
        val a = mp.other("+9779815000033")   // the app's own user: signed in last
        mp.mail(b, a.address, "Tax notice", "Pay before Chaitra.")
        mp.mail(b, a.address, "Water notice", "Supply stops on Sunday.")
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Hub) }
        mp.tapDesc("Notifications")
        app.waitFor("Unread mail", 30_000)
        val t = app.texts()
        assertEquals("2", t[t.indexOf("Unread mail") + 1])
    }
}

/** Mail: the image policy and the subject in notifications reach the server, and a swipe action stays chosen (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailPreferencesTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun imagePolicyNotificationSubjectAndSwipeActionAreSaved() {
        val a = mp.claim("+9779815000035")
        mp.tapDesc("Mailboxes")
        app.tap("Settings")
        app.waitFor("Send automatic replies", 20_000)   // the screen has loaded what it reads
        app.tap("Always show")
        app.tap("Show subject in notifications")
        compose.waitUntil(20_000) {
            val p = mp.call(a.token, "GET", "/v1/mail/preferences")
            p["remote_images"]?.jsonPrimitive?.content == "always" && p["push_previews"]?.jsonPrimitive?.content == "true"
        }
        app.tap("Swipe left")
        app.tap("Delete")
        // Back in the settings later, the choice is still there.
        app.back()
        mp.tapDesc("Mailboxes")
        app.tap("Settings")
        app.waitFor("Swipe left", 20_000)
        val t = app.texts()
        assertEquals("Delete", t[t.indexOf("Swipe left") + 1])
    }
}

/** Mail: delete the mailbox from the settings (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailDeleteMailboxTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun deleteTheMailbox() {
        val a = mp.claim("+9779815000036")
        mp.tapDesc("Mailboxes")
        app.tap("Settings")
        app.waitFor("Delete mailbox", 20_000)
        app.tap("Delete mailbox")
        app.waitFor("Type your address to confirm")
        app.type("1", a.address)
        app.tap("Delete forever")
        compose.waitUntil(30_000) { mp.call(a.token, "GET", "/v1/mail/me").getValue("activated").jsonPrimitive.content == "false" }
        // The app leaves Mail; opened again, it offers to claim an address.
        compose.waitUntil(20_000) { app.router.screen == Screen.Home }
        app.scenario.onActivity { it.router.openMail() }
        app.waitFor("Claim ", 30_000)
    }
}

/** Mail: compose with an attachment; the other user receives it (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailAttachTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun composeWithAnAttachmentReachesTheOtherUser() {
        val b = mp.other("+9779815000038")
        mp.claim("+9779815000037")
        app.tap("Compose")
        app.type("0", b.address)
        app.type("1", "Site photo")
        app.type("2", "The photo of the wall.")
        mp.tapDesc("Attach")
        app.tap("File")
        app.pickPhoto("wall.jpg")
        app.waitFor("wall.jpg", 20_000)
        compose.waitUntil(20_000) { app.texts().none { "Uploading" in it } }
        app.tap("Send")
        compose.waitUntil(60_000) {
            mp.threads(b.token, "inbox").any { it.getValue("subject").jsonPrimitive.content == "Site photo" && it.getValue("has_attachments").jsonPrimitive.content == "true" }
        }
    }
}

/** Mail: save an attachment of a received mail to the device (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailSaveAttachmentTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun saveAnAttachmentOfAReceivedMail() {
        val b = mp.other("+9779815000040")
        val a = mp.claim("+9779815000039")
        mp.receiveAttachmentAndOpen(b, a.address, "Budget file", "budget.txt", "Ward 4 budget: 1,20,000")
        mp.tapDesc("Save budget.txt")
        // Answer the "save as" picker with a file of our own.
        val dest = java.io.File(app.ctx.cacheDir, "saved-budget.txt")
        app.scenario.onActivity { act ->
            val s = shadowOf(act)
            val picker = s.nextStartedActivityForResult
            s.receiveResult(picker.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(dest)))
        }
        app.waitFor("Saved budget.txt", 30_000)
        assertEquals("Ward 4 budget: 1,20,000", dest.readText())
    }
}

/** Mail: open an attachment of a received mail in another app (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailOpenAttachmentTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun openAnAttachmentOfAReceivedMailInAnotherApp() {
        val b = mp.other("+9779815000062")
        val a = mp.claim("+9779815000061")
        mp.receiveAttachmentAndOpen(b, a.address, "Minutes file", "minutes.txt", "Ward 4 meeting minutes")
        app.tap("minutes.txt")
        // The chooser for an app that shows the file, handed a uri that reads back the attachment.
        var sent: android.content.Intent? = null
        compose.waitUntil(30_000) { app.scenario.onActivity { act -> sent = sent ?: generateSequence { shadowOf(act).nextStartedActivity }.firstOrNull { it.action == android.content.Intent.ACTION_CHOOSER } }; sent != null }
        @Suppress("DEPRECATION") val view = sent!!.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        assertEquals(android.content.Intent.ACTION_VIEW, view.action)
        assertEquals("text/plain", view.type)
        assertEquals("Ward 4 meeting minutes", app.ctx.contentResolver.openInputStream(view.data!!)!!.use { String(it.readBytes()) })
    }
}

/** Mail: select two conversations in the list, archive both, then undo (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailSelectTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun selectTwoConversationsArchiveThemThenUndo() {
        val b = mp.other("+9779815000044")
        val a = mp.claim("+9779815000043")
        mp.mail(b, a.address, "Market day", "Stalls open at six.")
        mp.mail(b, a.address, "Bus timetable", "The first bus leaves at five.")
        app.back(); app.scenario.onActivity { it.router.openMail() }
        app.waitFor("Bus timetable", 30_000)
        compose.onAllNodes(hasText("Market day"))[0].performTouchInput { longClick() }
        app.tap("Bus timetable")   // in selection mode a tap adds the row
        mp.tapDesc("Archive")
        app.waitFor("2 conversations archived", 30_000)
        assertEquals(setOf("Market day", "Bus timetable"), mp.subjects(a.token, "archive").toSet())
        app.tap("Undo")
        compose.waitUntil(20_000) { mp.subjects(a.token, "inbox").toSet() == setOf("Market day", "Bus timetable") }
        app.waitFor("Market day", 30_000)
    }
}

/** Mail: mark a conversation read from the list's selection (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailMarkReadTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun markAConversationReadFromTheList() {
        val b = mp.other("+9779815000046")
        val a = mp.claim("+9779815000045")
        mp.mail(b, a.address, "Clinic hours", "Open till four.")
        app.back(); app.scenario.onActivity { it.router.openMail() }
        app.waitFor("Clinic hours", 30_000)
        compose.onAllNodes(hasText("Clinic hours"))[0].performTouchInput { longClick() }
        mp.tapDesc("Read/unread")
        compose.waitUntil(20_000) { mp.threads(a.token, "inbox").single().getValue("unread").jsonPrimitive.content == "false" }
    }
}

/** Mail: label a conversation from the list, then open the label in the drawer (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailLabelTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun labelAConversationThenOpenTheLabelInTheDrawer() {
        val b = mp.other("+9779815000048")
        val a = mp.claim("+9779815000047")
        mp.call(a.token, "POST", "/v1/mail/mailboxes", """{"name":"Ward 4"}""")   // a label made elsewhere (the app makes none)
        mp.mail(b, a.address, "Drain cleaning", "Starts on Monday.")
        mp.mail(b, a.address, "Library hours", "Closed on Saturday.")
        app.back(); app.scenario.onActivity { it.router.openMail() }
        app.waitFor("Library hours", 30_000)
        compose.onAllNodes(hasText("Drain cleaning"))[0].performTouchInput { longClick() }
        mp.tapDesc("More")
        app.tap("Move to folder")
        app.waitFor("Label as", 20_000)
        compose.onAllNodes(hasText("Ward 4") and hasClickAction()).onLast().performClick()   // the dialog's row, not the drawer's
        app.waitFor("Labelled Ward 4", 30_000)
        mp.tapDesc("Mailboxes")
        app.tap("Ward 4")
        app.waitFor("Starts on Monday.", 30_000)
        assertFalse(app.texts().any { "Library hours" in it })
    }
}

/** Mail: reply to everyone on a conversation from the message's menu (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailReplyAllTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun replyAllReachesTheSenderAndTheCopiedUser() {
        val b = mp.other("+9779815000050")
        val c = mp.other("+9779815000051")
        val a = mp.claim("+9779815000049")
        mp.call(b.token, "POST", "/v1/mail/send", """{"to":[{"email":"${a.address}"}],"cc":[{"email":"${c.address}"}],""" +
            """"subject":"Festival stage","text":"Who builds the stage?","html":"<p>Who builds the stage?</p>","undo_window_s":0}""")
        app.back(); app.scenario.onActivity { it.router.openMail() }
        app.waitFor("Festival stage", 30_000)
        app.tap("Festival stage")
        app.waitFor("Forward", 30_000)
        mp.tapDesc("Message options")
        app.tap("Reply all")
        app.waitFor("Write your message", 20_000)
        // The message is the last field, under To, Cc, Bcc and Subject; focusing it scrolls it into view, which can take the node away under the first try.
        compose.waitUntil(20_000) {
            runCatching { compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("Ward 4 builds it.") }
            app.texts().any { "Ward 4 builds it." in it }
        }
        app.tap("Send")
        compose.waitUntil(60_000) {
            listOf(b, c).all { u -> mp.threads(u.token, "inbox").any { it.getValue("message_count").jsonPrimitive.content == "2" } }
        }
    }
}

/** Mail: send with Cc and Bcc; both reach their users and the Bcc stays hidden from the others (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailCcBccTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun sendWithCcAndBcc() {
        val b = mp.other("+9779815000053")
        val c = mp.other("+9779815000054")
        val d = mp.other("+9779815000055")
        mp.claim("+9779815000052")
        app.tap("Compose")
        app.type("0", b.address)
        app.type("1", "Road closure")
        app.type("2", "The main road is closed on Friday.")
        app.tap("Cc/Bcc")
        app.type("1", c.address)
        app.type("2", d.address)
        app.tap("Send")
        compose.waitUntil(60_000) { listOf(b, c, d).all { "Road closure" in mp.subjects(it.token, "inbox") } }
        fun message(u: MailPeople.Other): JsonObject {
            val id = mp.threads(u.token, "inbox").single().getValue("thread_id").jsonPrimitive.content
            return mp.call(u.token, "GET", "/v1/mail/threads/$id").getValue("thread").jsonObject.getValue("messages").jsonArray.single().jsonObject
        }
        assertTrue(c.address in message(b).getValue("cc").toString())
        assertFalse(d.address in message(b).toString())
    }
}

/** Mail: Send with no recipient is refused (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailNoRecipientTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun sendWithNoRecipientIsRefused() {
        val a = mp.claim("+9779815000056")
        app.tap("Compose")
        app.type("1", "Notice to nobody")
        app.type("2", "No one should get this.")
        app.tap("Send")
        app.waitFor("Add at least one recipient.", 20_000)
        app.waitFor("[Notice to nobody]")   // still in the composer
        assertEquals(0, mp.outbox(a.token))
    }
}

/** Mail: narrow a search to one sender (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailSearchFilterTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun searchFilteredBySender() {
        val b = mp.other("+9779815000058")
        val c = mp.other("+9779815000059")
        val a = mp.claim("+9779815000057")
        mp.mail(b, a.address, "Water notice from the ward", "Supply stops on Sunday.")
        mp.mail(c, a.address, "Water notice from the utility", "Meters are read on Monday.")
        mp.tapDesc("Search mail")
        app.type("0", "water")
        app.waitFor("Water notice from the utility", 30_000)
        app.waitFor("Water notice from the ward")
        app.tap("From…")
        app.waitFor("Filter by sender")
        app.type("1", b.address)
        app.tap("Done")
        compose.waitUntil(30_000) { app.texts().none { "Water notice from the utility" in it } }
        app.waitFor("Water notice from the ward")
    }
}

/** Tap [url] in the reader's message body, as a finger on the link does: the body's page hands the tap to its client. */
internal fun MailPeople.tapLink(url: String) {
    app.scenario.onActivity { act ->
        fun find(v: android.view.View): android.webkit.WebView? = v as? android.webkit.WebView
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val web = find(act.window.decorView)!!
        val req = object : android.webkit.WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, req)
    }
    compose.waitForIdle()
}

/** Mail: a link in a mail is checked before it opens, then opens in the browser (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailLinkTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun checkALinkBeforeOpeningIt() {
        val b = mp.other("+9779815000064")
        val a = mp.claim("+9779815000063")
        val url = "https://ward4.example.org/form"
        mp.call(b.token, "POST", "/v1/mail/send", """{"to":[{"email":"${a.address}"}],"subject":"Permit form","text":"Fill the form.",""" +
            """"html":"<p>Fill the <a href=\"$url\">form</a>.</p>","undo_window_s":0}""")
        app.back(); app.scenario.onActivity { it.router.openMail() }
        app.waitFor("Permit form", 30_000)
        app.tap("Permit form")
        app.waitFor("Forward", 30_000)
        mp.tapLink(url)
        app.waitFor("Open link?", 20_000)
        app.waitFor("ward4.example.org")
        app.waitFor("No problems found", 30_000)
        app.tap("Open")
        var opened: android.content.Intent? = null
        app.scenario.onActivity { opened = shadowOf(it).nextStartedActivity }
        assertEquals(com.telriRen.gov.np.browser.BrowserActivity::class.java.name, opened!!.component!!.className)
        assertTrue(url in opened!!.extras.toString())
    }
}

/** Mail: a mailto link in a mail opens Compose addressed as the link says (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailMailtoTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun aMailtoLinkOpensCompose() {
        val b = mp.other("+9779815000066")
        val c = mp.other("+9779815000067")
        val a = mp.claim("+9779815000065")
        // A plus-tagged address stays whole, and a stray % in the body doesn't stop the draft.
        val link = "mailto:${c.address}?subject=Stall%20permit&to=permits+ward@office.example&body=Fees%20rose%205%"
        mp.call(b.token, "POST", "/v1/mail/send", """{"to":[{"email":"${a.address}"}],"subject":"Who to ask","text":"Write to the office.",""" +
            """"html":"<p>Write to <a href=\"$link\">the office</a>.</p>","undo_window_s":0}""")
        app.back(); app.scenario.onActivity { it.router.openMail() }
        app.waitFor("Who to ask", 30_000)
        app.tap("Who to ask")
        app.waitFor("Forward", 30_000)
        mp.tapLink(link)
        app.waitFor("[Stall permit]", 20_000)
        app.waitFor(c.address)
        app.waitFor("permits+ward@office.example")
        app.type("2", "When is the office open?")
        app.tap("Send")
        compose.waitUntil(60_000) { "Stall permit" in mp.subjects(c.token, "inbox") }
    }
}

/** Mail: a sender trusted for images is listed in the settings and can be taken off there (a class of its own: the mail objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class MailTrustedSendersTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun removeATrustedSenderInTheSettings() {
        val b = mp.other("+9779815000069")
        val a = mp.claim("+9779815000068")
        mp.call(b.token, "POST", "/v1/mail/send", """{"to":[{"email":"${a.address}"}],"subject":"Ward photo","text":"The new hall.",""" +
            """"html":"<p>The new hall.</p><img src=\"https://photos.example.org/hall.png\">","undo_window_s":0}""")
        app.back(); app.scenario.onActivity { it.router.openMail() }
        app.waitFor("Ward photo", 30_000)
        app.tap("Ward photo")
        app.waitFor("Remote images blocked", 30_000)
        app.tap("Always show from this sender")
        val id = mp.threads(a.token, "inbox").single().getValue("thread_id").jsonPrimitive.content
        fun allowed() = mp.call(a.token, "GET", "/v1/mail/threads/$id").getValue("thread").jsonObject.getValue("messages").jsonArray
            .single().jsonObject.getValue("images_allowed").jsonPrimitive.content == "true"
        compose.waitUntil(20_000) { allowed() }
        app.back()
        mp.tapDesc("Mailboxes")
        app.tap("Settings")
        app.waitFor("Always show images from", 20_000)
        app.waitFor(b.address)
        // Pressed as an accessibility service does: the row is below the fold.
        compose.onNode(hasContentDescription("Remove ${b.address}")).performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnClick)
        compose.waitUntil(20_000) { !allowed() }
        assertFalse(app.texts().any { "Always show images from" in it })
    }
}

/** Mail settings: the mailbox's use, what its conversations hold and how many it mailed today. */
@RunWith(RobolectricTestRunner::class)
class MailQuotaTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun theSettingsShowWhatTheMailboxHoldsAndWhatItSentToday() {
        val b = mp.other("+9779815000091")
        val a = mp.claim("+9779815000092")
        mp.mail(a, b.address, "Ward notice", "The ward office opens at ten on Sunday.")
        mp.mail(b, a.address, "Re: Ward notice", "Thank you.")
        app.back(); app.scenario.onActivity { it.router.openMail() }
        mp.tapDesc("Mailboxes")
        app.tap("Settings")
        app.waitFor("Sent today: 1 of 500 recipients", 20_000)
        assertFalse(app.texts().any { it.startsWith("0 B of") })
    }
}

/** Mail: a folder longer than a page loads its next page when its last rows show (a screen tall enough to show them all). */
@RunWith(RobolectricTestRunner::class)
class MailPagingTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @org.robolectric.annotation.Config(qualifiers = "w400dp-h6000dp")
    @Test fun theInboxLoadsItsSecondPage() {
        val b = mp.other("+9779815000093")
        val a = mp.claim("+9779815000094")
        for (n in 1..35) mp.mail(b, a.address, "Ward notice $n", "Notice number $n.")
        app.back(); app.scenario.onActivity { it.router.openMail() }
        // The stand-in's pages hold 30 threads, newest first; the five oldest come with the second.
        compose.waitUntil(30_000) { app.texts().let { t -> (1..35).all { n -> "Ward notice $n" in t } } }
    }
}

/** Mail: swiping a conversation left runs the swipe action picked in the settings (Archive unless changed). */
@RunWith(RobolectricTestRunner::class)
class MailSwipeTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun swipeAConversationLeftToArchiveIt() {
        val b = mp.other("+9779815000095")
        val a = mp.claim("+9779815000096")
        mp.mail(b, a.address, "Water supply cut", "No water on Friday.")
        app.back(); app.scenario.onActivity { it.router.openMail() }
        app.waitFor("Water supply cut", 30_000)
        compose.onAllNodes(hasText("Water supply cut", substring = true))[0].performTouchInput { swipeLeft() }
        compose.waitUntil(30_000) { mp.subjects(a.token, "archive") == listOf("Water supply cut") }
        compose.waitUntil(30_000) { app.texts().none { it == "Water supply cut" } }
    }
}

/** Mail: a message whose link the server's scan finds dangerous opens under the phishing warning. */
@RunWith(RobolectricTestRunner::class)
class MailPhishingTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun aMailWithADangerousLinkShowsThePhishingWarning() {
        val b = mp.other("+9779815000097")
        val a = mp.claim("+9779815000098")
        mp.call(b.token, "POST", "/v1/mail/send", """{"to":[{"email":"${a.address}"}],"subject":"Account locked","text":"Verify your account",""" +
            """"html":"<a href='https://user:pin@bank.example/login'>Verify your account</a>","undo_window_s":0}""")
        app.back(); app.scenario.onActivity { it.router.openMail() }
        app.waitFor("Account locked", 30_000)
        app.tap("Account locked")
        app.waitFor("This message may be a phishing attempt", 30_000)
        app.waitFor("A link in this message is known to be harmful")
    }
}

/** Mail: a send the server refuses stays in the outbox as failed; edited there, it goes out. */
@RunWith(RobolectricTestRunner::class)
class MailOutboxFailedTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)
    private val mp = MailPeople(app, compose)

    @Test fun aRefusedSendIsEditedFromTheOutboxAndGoesOut() {
        val b = mp.other("+9779815000099")
        val a = mp.claim("+9779815000100")
        app.tap("Compose")
        val wrong = "ward.office@" + b.address.substringAfter('@')   // no mailbox holds this address
        app.type("0", wrong)
        app.type("1", "Road repair")
        app.type("2", "The road by the school needs repair.")
        app.tap("Send")
        app.waitFor("1 message(s) couldn't be sent.", 30_000)
        app.tap("Open Outbox")
        app.waitFor("Failed: ", 20_000)
        app.tap("Edit")
        app.waitFor("Road repair", 20_000)
        mp.tapDesc("Remove")
        app.type("0", b.address)
        app.tap("Send")
        compose.waitUntil(60_000) { "Road repair" in mp.subjects(b.token, "inbox") }
        assertEquals(0, com.telriRen.gov.np.mail.MailOutbox.failedCount)
    }
}
