/*
 * Checks, as plain JVM tests with no Robolectric runner, the URL and file-name rules of the office
 * formats, the browser's host checks and link normalising, and the mail reader's HTML sanitising
 * and link inspection, each as inputs paired with expected results.
 */
package com.telriRen.gov.np

import com.telriRen.gov.np.browser.SafeLinks
import com.telriRen.gov.np.core.OfficeFormats
import com.telriRen.gov.np.mail.MailHtml
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the Documents, office editor, browser and mail reader jobs rest on: which files open, what a page may ask for, which hosts and links warn, what a mail may run. */
class LinkRulesTest {
    @Test fun officeActionUrlsStayUnderTheirPaths() {
        assertTrue(OfficeFormats.isAllowedActionUrl("https://officehub.example/docs/42/save"))
        // Encoded dot segments in mixed case, an encoded backslash, user info, plain http and a
        // path outside /docs/ must each be refused.
        assertFalse(OfficeFormats.isAllowedActionUrl("https://officehub.example/docs/%2E%2e/admin"))
        assertFalse(OfficeFormats.isAllowedActionUrl("https://officehub.example/docs/a%5Cb"))
        assertFalse(OfficeFormats.isAllowedActionUrl("https://user@officehub.example/docs/1"))
        assertFalse(OfficeFormats.isAllowedActionUrl("http://officehub.example/docs/1"))
        assertFalse(OfficeFormats.isAllowedActionUrl("https://officehub.example/admin/1"))
    }

    @Test fun inboundFilesGetACleanNameOfAnAcceptedFormat() {
        // Leading and trailing dots go, and the slash and colon become spaces.
        assertEquals("a b c.docx", OfficeFormats.sanitizeName("..a/b:c.docx.."))
        // A bare name takes its extension from the MIME type, and the parameter after ';' is
        // ignored.
        assertEquals("Budget.xlsx", OfficeFormats.inboundName("Budget", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet; charset=x"))
        assertEquals(null, OfficeFormats.inboundName("photo.jpg", "image/jpeg"))
        assertEquals("old.ppt", OfficeFormats.inboundName("old.ppt", null))
        // 1,572,864 is 1.5 × 1,048,576, so megabytes here are binary, shown with one decimal.
        assertEquals("1.5 MB", OfficeFormats.formatSize(1_572_864))
    }

    @Test fun lookalikeHostsAreFlagged() {
        assertTrue(SafeLinks.isPunycode("xn--80ak6aa92e.com"))
        // The second letter is the Cyrillic U+0430, mixed among Latin letters.
        assertTrue(SafeLinks.looksDeceptive("www.p\u0430ypal.com"))
        assertFalse(SafeLinks.looksDeceptive("nepal.gov.np"))
        assertEquals("https://www.example.np", SafeLinks.normalize(" www.example.np "))
        assertEquals("https://nepal.gov.np/notices", SafeLinks.normalize("nepal.gov.np/notices"))
        // A trailing dot on the host still matches.
        assertTrue(SafeLinks.isOurHost("m.browserhost.example."))
    }

    @Test fun mailKeepsTextAndLinksButNotScripts() {
        // The input holds a handler, a script, a javascript: link and a cid: image, and all four
        // must be gone while the text stays.
        val clean = MailHtml.sanitize("<p onclick='x()'>Hi<script>steal()</script> <a href=\"javascript:x\">a</a><img src=\"cid:1\"></p>", "")
        assertFalse(clean.contains("steal") || clean.contains("onclick") || clean.contains("javascript") || clean.contains("cid:"))
        assertFalse(MailHtml.sanitize("<a href=\"data:text/html,<b>x</b>\">a</a>", "").contains("data:text"))
        // In dark mode the sender's own colours give way to the reader's.
        assertTrue(MailHtml.wrap("x", false, true).contains("body *{background-color:transparent!important;color:#ECECE6!important;"))
        assertTrue(clean.contains("Hi"))
        assertEquals("www.example.com", MailHtml.mismatchedDomain("www.example.com", "https://evil.np/login"))
        // Each href maps to its anchor's text with inner tags stripped.
        assertEquals(mapOf("https://evil.np/login" to "example.com"), MailHtml.anchors("<a class=x href='https://evil.np/login'><b>example.com</b></a>"))
        assertEquals("One\nTwo & three", MailHtml.htmlToText("<div>One</div><p>Two &amp; <i>three</i></p>"))
        assertTrue(MailHtml.hasRemoteImages("<img alt='' src='https://t.example/p.gif'>"))
    }
}
