package com.telriRen.gov.np

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import backend.financeEntries
import com.telriRen.gov.np.smsimport.SmsImport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

    /** Three bank and wallet spends, one OTP and one promo in the inbox; the app may read SMS. */
    private fun phoneWithBankSms(ctx: Context) {
        Robolectric.buildContentProvider(InboxProvider::class.java).create(ProviderInfo().apply { authority = "sms" })
        val now = System.currentTimeMillis()
        fun sms(from: String, body: String, hoursAgo: Int) = ctx.contentResolver.insert(Uri.parse("content://sms/inbox"),
            ContentValues().apply { put("address", from); put("body", body); put("date", now - hoursAgo * 3_600_000L) })
        sms("NABIL", "Your A/C 01xxxx4521 has been debited by NPR 1,250.00 at BHAT BHATENI SUPERMARKET. Avl Bal NPR 45,300.50", 30)
        sms("ESEWA", "Rs 5,000 received from SITA GURUNG. Balance Rs 7,500.", 20)
        sms("KHALTI", "NPR 450 paid to HIMALAYAN JAVA CAFE via Khalti.", 10)
        sms("ESEWA", "Your OTP for eSewa login is 482913. Do not share it.", 5)
        sms("KHALTI", "Congratulations! Get 10% cashback on Khalti. Hurry, offer ends Friday.", 4)
        shadowOf(ctx.applicationContext as Application)
            .grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.POST_NOTIFICATIONS)
        SmsImport.disableAndWipe(ctx)
    }

    /** Open SMS spends from the app and turn it on: explainer, allow dialog, permission, first scan. */
    private fun turnOn() {
        app.scenario.onActivity { it.router.openSmsImport() }
        app.waitFor("Turn bank and wallet SMS into a spending diary")
        app.tap("Turn on")
        app.waitFor("Allow DigiNepal to read SMS?")
        app.tap("Continue")
        app.waitFor("3 found in your SMS")
    }

    @Test fun turnOnAndScanTheInbox() {
        app.storeSession("+9779808000001")
        app.start(prepare = ::phoneWithBankSms)
        turnOn()
        app.waitFor("Himalayan Java Cafe")
        assertEquals(listOf("Himalayan Java Cafe", "Sita Gurung", "Bhat Bhateni Supermarket"), SmsImport.state.inbox.map { it.merchant })
        assertTrue(app.texts().none { "482913" in it || "cashback" in it })
        assertTrue(SmsImport.state.enabled)
    }

    @Test fun reviewAddOneEditDismissAndAddAll() {
        val (me, _) = app.storeSession("+9779808000002")
        app.start(prepare = ::phoneWithBankSms)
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
}
