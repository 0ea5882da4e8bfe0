/*
 * Checks the SMS parser against bank and wallet messages using the sender table the app ships.
 * Each test passes a sender and body with one fixed receive time, then checks either the parsed
 * transaction's fields or the reason the message was ignored. The amount checks cover grouping,
 * paisa and script variants, and the date checks cover message dates and the fallback to the day
 * received.
 */
package com.telriRen.gov.np

import com.telriRen.gov.np.smsimport.ParsedSms
import com.telriRen.gov.np.smsimport.SmsParseResult
import com.telriRen.gov.np.smsimport.SmsParser
import com.telriRen.gov.np.smsimport.SmsSenderTable
import java.io.File
import java.time.OffsetDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The SMS parser on real-shaped bank and wallet messages: debit, credit, ignored, amounts and dates. */
class SmsParserTest {
    /**
     * The relative path resolves against the working directory, so these tests expect to run from
     * the module folder where src/main/res lives.
     */
    private val table = SmsSenderTable.parse(File("src/main/res/raw/sms_senders.json").readText())
    /**
     * A fixed receive instant in epoch millis with the Nepal offset, so date fallbacks give the
     * same day on every machine.
     */
    private val at = OffsetDateTime.parse("2025-12-12T10:00:00+05:45").toInstant().toEpochMilli()

    private fun parse(sender: String, body: String, ms: Long = at) = SmsParser.parse(sender, body, ms, table)
    /**
     * Anything other than Parsed fails the test, and the message shows the whole result, which is
     * why the body is parsed a second time.
     */
    private fun tx(sender: String, body: String): ParsedSms =
        (parse(sender, body) as? SmsParseResult.Parsed)?.tx ?: error("not parsed: ${parse(sender, body)}")

    @Test fun aCardPurchaseIsAnExpenseWithItsAmountBalanceAndPlace() {
        val t = tx("NABIL", "Dear Customer, your A/C 01xxxxxx4521 has been debited by NPR 1,250.00 on 12/12/2025 " +
            "at BHAT BHATENI SUPERMARKET. Avl Bal NPR 45,300.50. Ref 123456789")
        assertEquals("debit", t.direction)
        assertEquals("expense", t.kind)
        // Amounts are held in paisa: NPR 1,250.00 times 100 gives 125000.
        assertEquals(125000L, t.amountPaisa)
        // The "Avl Bal" figure is read as the balance: 45,300.50 gives 4530050 paisa.
        assertEquals(4530050L, t.balancePaisa)
        // Only the trailing four digits of the masked account 01xxxxxx4521 are kept.
        assertEquals("4521", t.last4)
        // The upper-case place after "at" comes back in title case.
        assertEquals("Bhat Bhateni Supermarket", t.merchant)
        assertEquals("shopping", t.category)
        assertEquals("Nabil Bank", t.bank)
        assertEquals("2025-12-12", t.date)
        assertEquals("123456789", t.reference)
    }

    @Test fun moneyReceivedIsIncomeFromItsSender() {
        val t = tx("VM-ESEWA", "Rs 5,000 received from RAM BAHADUR THAPA on 2025-12-11. Balance Rs 7,500.")
        assertEquals("credit", t.direction)
        assertEquals("income", t.kind)
        assertEquals(500000L, t.amountPaisa)
        // A balance with no decimals still scales by 100: Rs 7,500 gives 750000.
        assertEquals(750000L, t.balancePaisa)
        // Words of three letters or fewer keep their capitals.
        assertEquals("RAM Bahadur Thapa", t.merchant)
        assertEquals("2025-12-11", t.date)
        assertEquals("eSewa", t.bank)
    }

    @Test fun amountsInLakhGroupingPaisaAndNepaliDigits() {
        // Lakh grouping 1,23,456 is read as 123456, and the single decimal digit .5 means 50
        // paisa, giving 12345650.
        assertEquals(12345650L, tx("NABIL", "NPR 1,23,456.5 debited from your account").amountPaisa)
        // A numeric short-code sender is accepted, and Rs.0.99 with no space gives 99 paisa.
        assertEquals(99L, tx("32121", "Rs.0.99 deducted for SMS service").amountPaisa)
        // Devanagari digits ५०० read as 500, giving 50000 paisa, and the Nepali word for debit
        // still sets the direction.
        val ne = tx("KHALTI", "तपाईंको खातामा रु ५०० डेबिट भएको छ।")
        assertEquals(50000L, ne.amountPaisa)
        assertEquals("debit", ne.direction)
    }

    /**
     * The message date is converted to the Gregorian day rather than falling back to the receive
     * day.
     */
    @Test fun aBikramSambatDateInTheMessageIsUsed() {
        // 25 Mangsir 2082 BS is 11 December 2025.
        assertEquals("2025-12-11", tx("NICASIA", "NPR 200 debited for NEA bill on 2082-08-25").date)
    }

    /**
     * Each category of ignored message maps to its own reason string. A sender missing from the
     * table is ignored even when the body looks like a debit.
     */
    @Test fun otpPromoFailedRequestAndUnknownSendersAreIgnored() {
        assertEquals(SmsParseResult.Ignored("otp"), parse("ESEWA", "Your OTP for eSewa login is 482913. Do not share it with anyone."))
        assertEquals(SmsParseResult.Ignored("promo"), parse("KHALTI", "Congratulations! Get 10% cashback on Khalti. Hurry, offer valid till Friday."))
        assertEquals(SmsParseResult.Ignored("failed"), parse("NABIL", "Your transaction of NPR 500 at DARAZ has failed due to insufficient balance."))
        assertEquals(SmsParseResult.Ignored("request"), parse("ESEWA", "Sita requested NPR 300 from you."))
        assertEquals(SmsParseResult.Ignored("unknown_sender"), parse("+9779808000055", "NPR 500 debited at DARAZ"))
        // A debit word with no amount is still ignored, so an amount is required for a result.
        assertEquals(SmsParseResult.Ignored("no_amount"), parse("NABIL", "Your account has been debited. Call us for details"))
    }

    @Test fun eachMessageHasItsOwnHexHash() {
        val a = tx("NABIL", "NPR 100 debited at ABC STORE")
        val b = tx("NABIL", "NPR 101 debited at ABC STORE")
        // The hash is checked to be 64 lowercase hex characters.
        assertTrue(a.hash.matches(Regex("[0-9a-f]{64}")))
        // Bodies that differ only by one rupee must hash differently.
        assertNotEquals(a.hash, b.hash)
    }

    @Test fun aTransferToOwnAccountIsNeitherSpendNorIncome() {
        val t = tx("NABIL", "NPR 5,000 transferred to own account 02xxxx7788 via Fund Transfer. Ref FT998877")
        assertEquals("debit", t.direction)
        // Money moved to the user's own account is a debit, but its kind is transfer, so it counts
        // as neither expense nor income.
        assertEquals("transfer", t.kind)
        assertEquals("other", t.category)
        assertEquals("7788", t.last4)
        assertEquals("FT998877", t.reference)
    }

    @Test fun aLoanOfferIsIgnoredButAnAmountWrittenBeforeItsCurrencyIsRead() {
        // An offer is ignored even though it names an amount.
        assertEquals(SmsParseResult.Ignored("loan_offer"),
            parse("NABIL", "Dear customer, you are eligible for a pre-approved personal loan upto NPR 5,00,000. Apply today."))
        // Here the amount comes before its currency, 500 NPR, and gives 50000 paisa.
        assertEquals(50000L, tx("NABIL", "Your account 01xxxx4521 is debited with 500 NPR for mobile recharge").amountPaisa)
    }

    @Test fun aMonthNameDateIsReadAndADateOutsideTheWindowFallsBackToTheDayReceived() {
        // A day, month-name and year date is read from the body.
        assertEquals("2025-12-05", tx("KHALTI", "NPR 300 paid at HIMALAYAN JAVA on 5 Dec 2025").date)
        // A message date outside the accepted window is dropped, and the day of the fixed receive
        // time is used.
        assertEquals("2025-12-12", tx("KHALTI", "NPR 300 paid at HIMALAYAN JAVA on 2026-03-01").date)
    }
}
