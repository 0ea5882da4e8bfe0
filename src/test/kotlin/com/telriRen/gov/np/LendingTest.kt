package com.telriRen.gov.np

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.telriRen.gov.np.workspace.LoanDraftItem
import com.telriRen.gov.np.workspace.LoansApi
import backend.chats
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.util.UUID

/**
 * Lending between two users: what one records, the other sees and answers, through the Loans screen.
 * The actions report by toast from the screen's coroutines, which on a phone resume on the main
 * thread: here they run on a dispatcher the rule's waits drive from the main thread.
 */
@RunWith(RobolectricTestRunner::class)
class LendingTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    /** Close this test's activity, so its windows (dialogs, sheets, menus) don't stay behind as roots of the next test. */
    @After fun closeTheApp() = app.scenario.close()

    /** Sign [phone] in (the last one signed in is this phone's user) under the profile name [name]; its id and token. */
    private fun person(phone: String, name: String): Pair<String, String> = app.storeSession(phone).also { (id, _) ->
        app.backend.users[id] = buildJsonObject { put("user_id", id); put("display_name", name); put("created_at_ms", 1L) }
    }

    /** The signed-in user records lending Rs [rupees] to [to] (a user id) or to a [name] of nobody on the app. */
    private suspend fun lend(to: String?, name: String?, rupees: Long) =
        LoansApi.create("lent", to, name, rupees * 100, LocalDate.now().toString(), "", 0, emptyList(), UUID.randomUUID().toString())

    /** Open the loan [id] as a notification or the Loans block does (with [ack], ready to acknowledge); its detail is titled [party]. */
    private fun openLoan(id: String, party: String, ack: Boolean = false) {
        app.scenario.onActivity { it.router.openLoans(id, ack) }
        app.waitFor(party, 60_000)
        compose.waitUntil(30_000) { app.texts().any { " · of " in it } }   // the hero: "Left to get · of Rs …"
    }

    /** Open the detail's "More actions" menu. */
    private fun menu() {
        compose.onNodeWithContentDescription("More actions").performClick()
        compose.waitForIdle()
    }

    private fun waitForToast(text: String) = compose.waitUntil(30_000) { app.texts(); ShadowToast.getTextOfLatestToast() == text }

    @Test fun browseByTabWithTotals() {
        val (_, tok) = app.storeSession("+9779826000010")
        asUser(tok) { lend(null, "Hari Thapa", 2_500) }
        app.start()
        app.scenario.onActivity { it.router.openLoans() }
        app.waitFor("To receive", 60_000)
        app.tap("Lent")
        app.waitFor("Hari Thapa", 30_000)
        compose.waitUntil(10_000) { app.texts().count { "2,500" in it } >= 2 }   // the total and the card
        app.tap("Borrowed")
        app.waitFor("You haven't borrowed from anyone.")
    }

    @Test fun openALoansDetail() {
        val (_, tok) = app.storeSession("+9779826000011")
        asUser(tok) { lend(null, "Gita Rai", 1_200) }
        app.start()
        app.scenario.onActivity { it.router.openLoans() }
        app.waitFor("To receive", 60_000)
        app.tap("Lent")
        app.waitFor("Gita Rai", 30_000)
        app.tap("Gita Rai")
        compose.waitUntil(30_000) { app.router.activeLoanId != null }
        app.scrollTo("recorded the loan")
    }

    @Test fun theBorrowerAcknowledgesALoan() {
        val (_, lTok) = person("+9779826000012", "Maya Gurung")
        val (me, _) = person("+9779826000013", "Anil Shrestha")
        val id = asUser(lTok) { lend(me, null, 3_000).id }
        app.start()
        openLoan(id, "Maya Gurung", ack = true)
        app.waitFor("Is this right?")
        app.tap("Acknowledge")
        waitForToast("Acknowledged.")
        app.scrollTo("acknowledged")
    }

    @Test fun theBorrowerDisputesALoan() {
        val (_, lTok) = person("+9779841000003", "Dipak Magar")
        val (me, _) = person("+9779841000004", "Sarita Karki")
        val id = asUser(lTok) { lend(me, null, 4_000).id }
        app.start()
        openLoan(id, "Dipak Magar", ack = true)
        app.waitFor("Is this right?")
        app.tap("Dispute")
        app.waitFor("Dispute this loan?")
        app.type("", "It was Rs 400")
        app.tap("Send dispute")
        app.scrollTo("disputed · It was Rs 400")
    }

    @Test fun recordARepayment() {
        val (_, tok) = app.storeSession("+9779826000016")
        val id = asUser(tok) { lend(null, "Bikash KC", 5_000).id }
        app.start()
        openLoan(id, "Bikash KC")
        app.tap("Record repayment")
        app.waitFor("Amount repaid")
        app.type("", "2000")
        app.tap("Save")
        waitForToast("Repayment recorded.")
        app.scrollTo("recorded a repayment")
    }

    @Test fun theLenderConfirmsARepaymentTheBorrowerRecorded() {
        val (borrower, bTok) = person("+9779826000018", "Nabin Tamang")
        val (_, myTok) = person("+9779826000017", "Laxmi Adhikari")
        val id = asUser(myTok) { lend(borrower, null, 6_000).id }
        asUser(bTok) { LoansApi.acknowledge(id, null); LoansApi.repay(id, 150_000, LocalDate.now().toString(), "", UUID.randomUUID().toString()) }
        app.start()
        openLoan(id, "Nabin Tamang")
        app.waitFor("Waiting for confirmation")
        app.tap("Confirm")
        waitForToast("Repayment confirmed.")
        app.scrollTo("confirmed a repayment")
    }

    @Test fun theBorrowerAcceptsAProposedSchedule() {
        val (_, lTok) = person("+9779826000019", "Pooja Bhandari")
        val (me, myTok) = person("+9779826000020", "Suman Basnet")
        val id = asUser(lTok) { lend(me, null, 8_000).id }
        asUser(myTok) { LoansApi.acknowledge(id, null) }
        val month = LocalDate.now().plusMonths(1)
        asUser(lTok) { LoansApi.proposeSchedule(id, listOf(LoanDraftItem(month.toString(), null), LoanDraftItem(month.plusMonths(1).toString(), null))) }
        app.start()
        openLoan(id, "Pooja Bhandari")
        app.waitFor("Proposed schedule")
        app.tap("Accept")
        waitForToast("New schedule accepted.")
        app.scrollTo("accepted the schedule")
    }

    @Test fun theLenderRejectsARepaymentTheBorrowerRecorded() {
        val (borrower, bTok) = person("+9779846000001", "Gopal Thapa")
        val (_, myTok) = person("+9779846000002", "Anita Rai")
        val id = asUser(myTok) { lend(borrower, null, 6_000).id }
        asUser(bTok) { LoansApi.acknowledge(id, null); LoansApi.repay(id, 150_000, LocalDate.now().toString(), "", UUID.randomUUID().toString()) }
        app.start()
        openLoan(id, "Gopal Thapa")
        app.waitFor("Waiting for confirmation")
        app.tap("Reject")
        waitForToast("Repayment rejected.")
        app.scrollTo("rejected a repayment")
        compose.waitUntil(30_000) { asUser(bTok) { LoansApi.get(id) }.repayments.single().state == "rejected" }
    }

    @Test fun theBorrowerDeclinesAProposedSchedule() {
        val (_, lTok) = person("+9779846000003", "Kumar Lama")
        val (me, myTok) = person("+9779846000004", "Sushila Gautam")
        val id = asUser(lTok) { lend(me, null, 8_000).id }
        asUser(myTok) { LoansApi.acknowledge(id, null) }
        val month = LocalDate.now().plusMonths(1)
        asUser(lTok) { LoansApi.proposeSchedule(id, listOf(LoanDraftItem(month.toString(), null))) }
        app.start()
        openLoan(id, "Kumar Lama")
        app.waitFor("Proposed schedule")
        app.tap("Decline")
        waitForToast("Proposal declined.")
        app.scrollTo("declined the schedule")
        compose.waitUntil(30_000) { asUser(lTok) { LoansApi.get(id) }.proposal == null }
    }

    @Test fun theLenderProposesANewScheduleTheBorrowerCanAnswer() {
        val (borrower, bTok) = person("+9779846000005", "Prakash Oli")
        val (_, myTok) = person("+9779846000006", "Sabina Shah")
        val id = asUser(myTok) { lend(borrower, null, 4_000).id }
        asUser(bTok) { LoansApi.acknowledge(id, null) }
        app.start()
        openLoan(id, "Prakash Oli")
        menu()
        app.tap("Change schedule")
        app.waitFor("Prakash Oli will be asked to accept the new schedule.")
        app.tap("Send proposal")
        waitForToast("Proposal sent.")
        compose.waitUntil(30_000) { asUser(bTok) { LoansApi.get(id) }.proposal != null }
    }

    @Test fun theLenderCorrectsADisputedLoanAndResendsIt() {
        val (borrower, bTok) = person("+9779846000007", "Ramila Khatri")
        val (_, myTok) = person("+9779846000008", "Bishnu Pandey")
        val id = asUser(myTok) { lend(borrower, null, 5_000).id }
        asUser(bTok) { LoansApi.dispute(id, "It was Rs 500") }
        app.start()
        openLoan(id, "Ramila Khatri")
        menu()
        app.tap("Reopen")
        app.waitFor("They said: It was Rs 500")
        app.type("0", "500")
        app.tap("Resend for acknowledgement")
        // The borrower is asked again, for the corrected amount.
        compose.waitUntil(30_000) { asUser(bTok) { LoansApi.get(id) }.let { it.status == "pending_ack" && it.amountPaisa == 50_000L } }
    }

    @Test fun remindOnceADay() {
        val (borrower, _) = person("+9779826000022", "Rita Poudel")
        val (_, myTok) = person("+9779826000021", "Hem Bahadur")
        val id = asUser(myTok) { lend(borrower, null, 1_000).id }
        app.start()
        openLoan(id, "Rita Poudel")
        app.tap("Remind")
        waitForToast("Reminder sent to Rita Poudel.")
        app.tap("Remind")
        waitForToast("You already reminded them recently. You can remind once a day.")
    }

    @Test fun muteReminders() {
        val (borrower, _) = person("+9779826000024", "Binod Khadka")
        val (_, myTok) = person("+9779826000023", "Kamala Oli")
        val id = asUser(myTok) { lend(borrower, null, 1_500).id }
        app.start()
        openLoan(id, "Binod Khadka")
        menu()
        app.tap("Mute reminders")
        waitForToast("Reminders muted for this loan.")
        app.scrollTo("muted reminders")
    }

    @Test fun unmuteReminders() {
        val (borrower, _) = person("+9779846000070", "Sunil Bista")
        val (_, myTok) = person("+9779846000071", "Rekha Thapa")
        val id = asUser(myTok) { lend(borrower, null, 1_500).id.also { LoansApi.mute(it, true) } }
        app.start()
        openLoan(id, "Sunil Bista")
        menu()
        app.tap("Unmute reminders")
        waitForToast("Reminders on.")
        app.scrollTo("turned reminders on")
        compose.waitUntil(30_000) { !asUser(myTok) { LoansApi.get(id) }.muted }
    }

    @Test fun writeOffThenReopen() {
        val (_, tok) = app.storeSession("+9779841000014")
        val id = asUser(tok) { lend(null, "Sunita Lama", 900).id }
        app.start()
        openLoan(id, "Sunita Lama")
        menu()
        app.tap("Write off (forgive)")
        app.waitFor("Write off this loan?")
        app.tap("Write off")
        app.scrollTo("wrote it off")
        menu()
        app.tap("Reopen")
        app.waitFor("Reopen this loan?")
        app.tap("Reopen")
        app.scrollTo("reopened it")
    }

    @Test fun markABadDebt() {
        val (_, tok) = app.storeSession("+9779841000015")
        val id = asUser(tok) { lend(null, "Ramesh Shah", 700).id }
        app.start()
        openLoan(id, "Ramesh Shah")
        menu()
        app.tap("Mark as bad debt")
        app.waitFor("Mark as bad debt?")
        app.type("", "Moved abroad")
        app.tap("Mark bad debt")
        app.scrollTo("marked it a bad debt · Moved abroad")
    }

    @Test fun deleteALoan() {
        val (_, tok) = app.storeSession("+9779841000016")
        val id = asUser(tok) { lend(null, "Kiran Joshi", 300).id }
        app.start()
        openLoan(id, "Kiran Joshi")
        menu()
        app.tap("Delete")
        app.waitFor("Delete this loan?")
        app.tap("Delete")
        compose.waitUntil(30_000) { app.router.activeLoanId == null }
        compose.waitUntil(30_000) { asUser(tok) { LoansApi.list("lent") }.loans.isEmpty() }
    }
}

/**
 * Gopal Adhikari (signed in on [lenderPhone], acting through the stand-in) lends Rs 2,000 to Laxmi Tamang, this phone's
 * user on [myPhone]; [beforeStart] runs as Laxmi on the loan's id, then her app starts with notices allowed and its socket
 * open. The loan's id and Gopal's token.
 */
private fun App.lentToThisPhone(lenderPhone: String, myPhone: String, beforeStart: suspend (String) -> Unit = {}): Pair<String, String> {
    val (lender, lTok) = storeSession(lenderPhone)
    backend.users[lender] = buildJsonObject { put("user_id", lender); put("display_name", "Gopal Adhikari"); put("created_at_ms", 1L) }
    val (me, myTok) = storeSession(myPhone)
    backend.users[me] = buildJsonObject { put("user_id", me); put("display_name", "Laxmi Tamang"); put("created_at_ms", 1L) }
    val id = asUser(lTok) { LoansApi.create("lent", me, null, 200_000, LocalDate.now().toString(), "", 0, emptyList(), UUID.randomUUID().toString()).id }
    asUser(myTok) { beforeStart(id) }
    start { shadowOf(it as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }
    compose.waitUntil(60_000) { backend.chats.sockets[me].orEmpty().isNotEmpty() }
    return id to lTok
}

/** A loan notice, in a process of its own: the app's one Realtime socket is the first signed-in phone's. */
@RunWith(RobolectricTestRunner::class)
class LendingNoticeTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    /** The lender's Remind (on the lender's phone) reaches the borrower's phone as a notice, which opens that loan to acknowledge. */
    @Test fun theLendersRemindReachesTheBorrowersPhone() {
        val (id, lTok) = app.lentToThisPhone("+9779841000020", "+9779841000021")
        asUser(lTok) { LoansApi.remind(id) }
        val nm = shadowOf(app.ctx.getSystemService(NotificationManager::class.java))
        compose.waitUntil(30_000) { app.texts(); nm.allNotifications.any { it.channelId == "diginpl_loans" } }
        val n = nm.allNotifications.single { it.channelId == "diginpl_loans" }
        assertEquals("Gopal Adhikari", n.extras.getString(Notification.EXTRA_TITLE))
        app.scenario.close()
        app.start(shadowOf(n.contentIntent).savedIntent)
        compose.waitUntil(60_000) { app.router.activeLoanId == id }
        app.waitFor("Is this right?", 60_000)
    }
}

/** Muted reminders, in a process of its own: the app's one Realtime socket is the borrower's. */
@RunWith(RobolectricTestRunner::class)
class LendingMuteTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    /** The borrower mutes a loan in its menu; the lender's Remind then posts nothing on the borrower's phone, while a new loan's notice still does. */
    @Test fun aMutedLoansRemindPostsNothing() {
        val (id, lTok) = app.lentToThisPhone("+9779841000030", "+9779841000031") { LoansApi.acknowledge(it, null) }
        app.scenario.onActivity { it.router.openLoans(id, false) }
        app.waitFor("Gopal Adhikari", 60_000)
        compose.onNodeWithContentDescription("More actions").performClick()
        app.tap("Mute reminders")
        compose.waitUntil(30_000) { app.texts(); ShadowToast.getTextOfLatestToast() == "Reminders muted for this loan." }
        asUser(lTok) { LoansApi.remind(id) }
        // A notice sent after the reminder, on the same socket: once it shows, the reminder had its turn.
        val next = asUser(lTok) { LoansApi.create("lent", app.router.userId, null, 50_000, LocalDate.now().toString(), "", 0, emptyList(), UUID.randomUUID().toString()).id }
        val nm = shadowOf(app.ctx.getSystemService(NotificationManager::class.java))
        compose.waitUntil(30_000) { app.texts(); nm.allNotifications.any { it.channelId == "diginpl_loans" } }
        assertEquals(listOf(next), nm.allNotifications.filter { it.channelId == "diginpl_loans" }.map { shadowOf(it.contentIntent).savedIntent.getStringExtra("loan_id") })
    }
}
