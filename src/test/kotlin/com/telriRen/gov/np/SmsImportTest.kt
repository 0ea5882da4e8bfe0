package com.telriRen.gov.np

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.Telephony
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import backend.financeEntries
import com.telriRen.gov.np.smsimport.SmsImport
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performScrollToNode
import androidx.work.WorkInfo
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import backend.putSmsRules
import backend.smsRules
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** SMS spends: turn on and scan the inbox, review what was found. */
@RunWith(RobolectricTestRunner::class)
class SmsImportTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    /** Close this test's activity, so its windows (and dialogs) don't stay behind as roots of the next test. */
    @After fun closeTheApp() = app.scenario.close()

    /** The phone's SMS inbox (content://sms/inbox): rows of address, body, date, date_sent. */
    private class InboxProvider : ContentProvider() {
        val rows = mutableListOf<Array<Any?>>()
        override fun onCreate() = true
        override fun insert(uri: Uri, v: ContentValues?): Uri? {
            rows += arrayOf(v?.getAsString("address"), v?.getAsString("body"), v?.getAsLong("date"), 0L)
            return Uri.withAppendedPath(uri, rows.size.toString())
        }
        override fun query(uri: Uri, p: Array<out String>?, sel: String?, args: Array<out String>?, sort: String?): Cursor {
            val since = args?.firstOrNull()?.toLongOrNull() ?: 0L
            return MatrixCursor(arrayOf("address", "body", "date", "date_sent")).apply {
                rows.filter { (it[2] as Long) >= since }.sortedBy { it[2] as Long }.forEach { addRow(it) }
            }
        }
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun getType(uri: Uri): String? = null
    }

    /** An SMS in the phone's inbox: sender, text, how many hours ago it came. */
    private class Sms(val from: String, val body: String, val hoursAgo: Int)

    private val bankSms = listOf(
        Sms("NABIL", "Your A/C 01xxxx4521 has been debited by NPR 1,250.00 at BHAT BHATENI SUPERMARKET. Avl Bal NPR 45,300.50", 30),
        Sms("ESEWA", "Rs 5,000 received from SITA GURUNG. Balance Rs 7,500.", 20),
        Sms("KHALTI", "NPR 450 paid to HIMALAYAN JAVA CAFE via Khalti.", 10),
        Sms("ESEWA", "Your OTP for eSewa login is 482913. Do not share it.", 5),
        Sms("KHALTI", "Congratulations! Get 10% cashback on Khalti. Hurry, offer ends Friday.", 4),
    )

    /** A phone with [inbox] whose owner lets the app read SMS and post notifications; SMS spends starts off. */
    private fun phone(inbox: List<Sms>): (Context) -> Unit = { ctx ->
        Robolectric.buildContentProvider(InboxProvider::class.java).create(ProviderInfo().apply { authority = "sms" })
        val now = System.currentTimeMillis()
        for (m in inbox) ctx.contentResolver.insert(Uri.parse("content://sms/inbox"),
            ContentValues().apply { put("address", m.from); put("body", m.body); put("date", now - m.hoursAgo * 3_600_000L) })
        shadowOf(ctx.applicationContext as Application)
            .grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.POST_NOTIFICATIONS)
        SmsImport.disableAndWipe(ctx)
    }

    /** Press a dialog's button by its label (through its click action, as TalkBack does). */
    private fun press(label: String) {
        // Each dialog is a root of its own; the newest is listed last.
        val nodes = compose.onAllNodes(hasText(label) and hasClickAction())
        nodes[nodes.fetchSemanticsNodes().size - 1].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /** Open SMS spends from the app and turn it on: explainer, allow dialog, permission, first scan. */
    private fun turnOn(found: String = "3 found in your SMS") {
        app.scenario.onActivity { it.router.openSmsImport() }
        app.waitFor("Turn bank and wallet SMS into a spending diary")
        app.tap("Turn on")
        app.waitFor("Allow DigiNepal to read SMS?")
        press("Continue")
        app.waitFor(found, 30_000)
    }

    @Test fun turnOnAndScanTheInbox() {
        app.storeSession("+9779808000001")
        app.start(phone(bankSms))
        turnOn()
        app.waitFor("Himalayan Java Cafe")
        assertEquals(listOf("Himalayan Java Cafe", "Sita Gurung", "Bhat Bhateni Supermarket"), SmsImport.state.inbox.map { it.merchant })
        assertTrue(app.texts().none { "482913" in it || "cashback" in it })
        assertTrue(SmsImport.state.enabled)
    }

    @Test fun reviewAddOneEditDismissAndAddAll() {
        val (me, _) = app.storeSession("+9779808000002")
        app.start(phone(bankSms))
        turnOn()
        // Dismiss the first (newest) item.
        compose.onAllNodesWithContentDescription("Dismiss")[0].performClick()
        app.waitFor("2 found in your SMS")
        assertTrue(app.texts().none { "Himalayan Java Cafe" in it })
        // Edit the income: a new description, the Salary category, and a rule for it.
        app.tap("Edit")
        compose.waitUntil(10_000) { app.texts().any { it == "[Sita Gurung]" } }
        app.type("Sita Gurung", "Office")
        app.tap("Salary")
        app.tap("Always categorise Office as Salary")
        app.tap("Add to finance")
        app.waitFor("Added 1 to Workspace finance")
        assertEquals(listOf("Office"), SmsImport.state.rules.map { it.merchant })
        // The last one, added as suggested.
        app.tap("Add all as suggested")
        app.waitFor("Nothing to review")
        val sent = app.backend.financeEntries(me).map { it["note"].toString().trim('"') to it["category"].toString().trim('"') }
        assertEquals(listOf("Office" to "salary", "Bhat Bhateni Supermarket" to "shopping"), sent)
    }

    /** What the review adds reaches Workspace finance: a new Expense tracker document lists it. */
    @Test fun anAddedSpendShowsInADocumentsExpenses() {
        app.storeSession("+9779816000031")
        app.start(phone(listOf(Sms("NABIL", "NPR 700 debited at DARAZ ONLINE.", 0))))
        turnOn(found = "1 found in your SMS")
        app.tap("Add all as suggested")
        app.waitFor("Nothing to review")
        app.tap("Open Workspace")
        app.waitFor("Monthly budget", 60_000)
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)).performScrollToNode(hasText("Expense tracker"))
        app.tapUntil("Expense tracker", "[Expense tracker]")
        app.scrollTo("Daraz Online")
    }

    /** A 3GPP SMS-DELIVER PDU from a numeric [from], the text in UCS-2 (up to 70 characters). */
    private fun pdu(from: String, text: String): ByteArray {
        val digits = (if (from.length % 2 == 1) from + "F" else from).chunked(2).map { ("" + it[1] + it[0]).toInt(16).toByte() }
        val body = text.toByteArray(Charsets.UTF_16BE)
        val scts = listOf(0x52, 0x21, 0x21, 0x01, 0x00, 0x00, 0x00).map { it.toByte() }   // 2025-12-12 10:00:00
        return (listOf<Byte>(0x00, 0x04, from.length.toByte(), 0x81.toByte()) + digits + listOf<Byte>(0x00, 0x08) + scts +
            listOf(body.size.toByte()) + body.toList()).toByteArray()
    }

    @Test fun anIncomingBankSmsLandsInToReviewAndItsNotificationAddsIt() {
        val (me, _) = app.storeSession("+9779816000020")
        app.start(phone(emptyList()))
        turnOn(found = "Nothing to review")
        // Nabil's short code texts a purchase; the phone hands it to the app as SMS_RECEIVED with its PDUs.
        // (The manifest asks the SENDER to hold BROADCAST_SMS, as the system does; this test sends it as the system.)
        app.ctx.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu("32121", "NPR 850 debited at HIMALAYAN JAVA. Ref 778812")))
            .putExtra("format", "3gpp"))
        app.waitFor("1 found in your SMS", 30_000)
        app.waitFor("Himalayan Java")
        // It raises a notification with Mark as Expense / Income.
        val nm = shadowOf(app.ctx.getSystemService(NotificationManager::class.java))
        compose.waitUntil(10_000) { nm.allNotifications.isNotEmpty() }
        val n = nm.allNotifications.single()
        assertEquals("Rs 850 debited at Himalayan Java", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Mark as Expense", "Income"), n.actions.map { it.title.toString() })
        // Tapping it, with the app elsewhere, opens the review.
        app.scenario.onActivity { it.router.go(Screen.Hub) }
        app.scenario.close()
        app.start(shadowOf(n.contentIntent).savedIntent)
        app.waitFor("Himalayan Java", 60_000)
        assertEquals(Screen.SmsImport, app.router.screen)
        // Its "Mark as Expense" uploads it (waitFor idles the main looper, where the broadcast is delivered).
        n.actions[0].actionIntent.send()
        app.waitFor("Nothing to review", 30_000)
        assertEquals(listOf("expense"), app.backend.financeEntries(me).map { it["kind"].toString().trim('"') })
    }

    /** Scroll the list until a text containing [text] is on screen. */
    private fun scrollTo(text: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))
        compose.waitForIdle()
    }

    @Test fun learnedRulesSyncWithTheAccountAutoAddAndRemove() {
        val (me, _) = app.storeSession("+9779816000004")
        // Another phone of this account learned a rule.
        app.backend.putSmsRules(me, buildJsonArray {
            addJsonObject { put("merchant", "Himalayan Java Cafe"); put("kind", "expense"); put("category", "food"); put("auto_add", false) }
        })
        app.start(phone(bankSms))
        turnOn()
        app.tap("Settings")
        app.waitFor("Sync my rules")
        compose.onAllNodes(isToggleable())[1].performClick()
        app.waitFor("Rules (1)")
        scrollTo("Himalayan Java Cafe")
        // Its switch turns on auto-add, here and on the account.
        compose.onAllNodes(isToggleable()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        compose.waitUntil(10_000) {
            app.backend.smsRules(me).singleOrNull()?.jsonObject?.get("auto_add")?.toString() == "true"
        }
        assertTrue(SmsImport.state.rules.single().autoAdd)
        compose.onAllNodesWithContentDescription("Remove")[0].performClick()
        app.waitFor("Rules (0)")
        compose.waitUntil(10_000) { app.backend.smsRules(me).isEmpty() }
    }

    @Test fun scanAgainOverAYearWithACustomBankSender() {
        app.storeSession("+9779816000005")
        app.start(phone(listOf(
            Sms("MYBANK", "NPR 2,400 debited at CITY PHARMACY.", 24 * 10),
            Sms("NABIL", "NPR 700 debited at DARAZ ONLINE.", 24 * 120),
        )))
        turnOn(found = "Nothing to review")
        app.tap("Settings")
        scrollTo("Add sender")
        app.type("0", "MYBANK")
        app.type("1", "My Bank")
        app.tap("Add sender")
        app.waitFor("MYBANK · My Bank")
        scrollTo("365 days")
        app.tap("365 days")
        app.waitFor("2 bank messages checked · 2 new to review")
        assertEquals(listOf("My Bank" to "City Pharmacy", "Nabil Bank" to "Daraz Online"), SmsImport.state.inbox.map { it.bank to it.merchant })
        scrollTo("MYBANK · My Bank")
        compose.onAllNodesWithContentDescription("Remove")[0].performClick()
        compose.waitUntil(10_000) { SmsImport.state.customSenders.isEmpty() }
    }

    @Test fun theDailySummaryNotifiesWhatIsPendingAndSpentToday() {
        app.storeSession("+9779843000001")
        app.start(phone(listOf(
            Sms("NABIL", "Your A/C 01xxxx4521 has been debited by NPR 1,250.00 at BHAT BHATENI SUPERMARKET. Avl Bal NPR 45,300.50", 0),
            Sms("ESEWA", "Rs 5,000 received from SITA GURUNG. Balance Rs 7,500.", 0),
        )))
        turnOn(found = "2 found in your SMS")
        app.tap("Settings")
        app.waitFor("Daily summary")
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.waitUntil(10_000) { app.texts(); WorkManager.getInstance(app.ctx).getWorkInfosForUniqueWork("sms_import_daily").get().isNotEmpty() }
        // The work the daily schedule holds runs now, as WorkManager does at 8 PM.
        assertEquals(ListenableWorker.Result.success(), app.runWork("sms_import_daily"))
        val n = shadowOf(app.ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Today's spending from bank SMS", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("2 to review · Rs 1,250 spent today", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test fun dailySummaryThenTurnOffAndWipe() {
        app.storeSession("+9779826000001")
        app.start(phone(bankSms))
        turnOn()
        app.tap("Settings")
        app.waitFor("Daily summary")
        compose.onAllNodes(isToggleable())[0].performClick()
        val wm = WorkManager.getInstance(app.ctx)
        compose.waitUntil(10_000) { app.texts(); wm.getWorkInfosForUniqueWork("sms_import_daily").get().any { it.state == WorkInfo.State.ENQUEUED } }
        scrollTo("Turn off and delete local data")
        app.tap("Turn off and delete local data")
        app.waitFor("Turn off SMS spends?")
        press("Turn off")
        app.waitFor("Turn bank and wallet SMS into a spending diary", 30_000)
        assertTrue(!SmsImport.state.enabled && SmsImport.state.inbox.isEmpty())
        compose.waitUntil(10_000) { app.texts(); wm.getWorkInfosForUniqueWork("sms_import_daily").get().all { it.state == WorkInfo.State.CANCELLED } }
    }
}
