/*
 * Supplies the confirmation titles, bodies, notes and report-reason labels for the chat safety
 * sheets, each written as an English and a Nepali variant passed to nl. Titles that name the other
 * person are functions that put the name into both variants. Fixed texts are getter-backed
 * properties, so nl runs again on each read rather than once when the object initialises. Report
 * reasons are kept as ids in reasons and only become text through reasonLabel. muteLabel turns a
 * ChatSafety.Mute and a caller-supplied time into a thread-row status, or null when nothing should
 * show.
 */
package com.telriRen.gov.np.ui.chat

import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.nl
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * All user-facing safety strings + reason labels, so the sheets stay terse.
 */
object SafetyCopy {
    /**
     * The name goes into both variants exactly as given, so callers pass the display name they
     * want shown.
     */
    fun blockTitle(name: String) = nl("Block $name?", "$name लाई ब्लक गर्ने?")
    val blockBody: String
        get() = nl(
            "They won't be able to message or call you, see your posts or find your profile. " +
                "They won't be told you blocked them.",
            "उहाँले तपाईंलाई सन्देश वा कल गर्न, तपाईंका पोस्ट हेर्न वा तपाईंको प्रोफाइल भेट्टाउन सक्नुहुने छैन। तपाईंले ब्लक गर्नुभएको कुरा उहाँलाई भनिने छैन।",
        )
    val blockFollowNote: String
        get() = nl(
            "You'll also stop following each other. Unblocking later won't restore that.",
            "तपाईंहरू एकअर्कालाई फलो गर्न पनि छोड्नुहुन्छ। पछि अनब्लक गर्दा त्यो फर्किँदैन।",
        )

    fun unblockTitle(name: String) = nl("Unblock $name?", "$name लाई अनब्लक गर्ने?")
    val unblockBody: String
        get() = nl(
            "They'll be able to find your profile and send you a follow request again. " +
                "You won't automatically follow each other.",
            "उहाँले फेरि तपाईंको प्रोफाइल भेट्टाउन र फलो अनुरोध पठाउन सक्नुहुन्छ। तपाईंहरू आफैँ एकअर्कालाई फलो गर्नुहुने छैन।",
        )

    fun restrictTitle(name: String) = nl("Restrict $name?", "$name लाई सीमित गर्ने?")
    val restrictBody: String
        get() = nl(
            "Their messages move to Message requests and you won't get notifications. " +
                "They won't see when you're online or have read their messages. " +
                "Their new comments on your posts are only visible to them until you approve.",
            "उहाँका सन्देशहरू सन्देश अनुरोधमा सर्छन् र तपाईंलाई सूचना आउँदैन। तपाईं अनलाइन हुनुहुन्छ वा उहाँको सन्देश पढ्नुभयो भन्ने उहाँले देख्नुहुने छैन। तपाईंका पोस्टमा उहाँका नयाँ कमेन्ट तपाईंले स्वीकृत नगरेसम्म उहाँलाई मात्र देखिन्छन्।",
        )
    val restrictNote: String
        get() = nl(
            "They won't be told.", "उहाँलाई भनिने छैन।",
        )

    fun unrestrictTitle(name: String) =
        nl("Unrestrict $name?", "$name लाई सीमामुक्त गर्ने?")
    val unrestrictBody: String
        get() = nl(
            "Their messages return to your chats and notifications resume.",
            "उहाँका सन्देशहरू फेरि तपाईंको च्याटमा आउँछन् र सूचना सुरु हुन्छ।",
        )

    val reportTitle: String
        get() = nl("Report", "रिपोर्ट गर्नुहोस्")
    val reportIntro: String
        get() = nl(
            "Why are you reporting this account? They won't be told who reported them.",
            "तपाईं यो खाता किन रिपोर्ट गर्दै हुनुहुन्छ? रिपोर्ट गर्ने को हो भनेर उहाँलाई भनिने छैन।",
        )
    /**
     * Matches e2eNote: the consent text and the encryption note both say that moderators see only
     * the messages the user includes.
     */
    val includeMessages: String
        get() = nl(
            "Include these messages — they will be shared with DigiNepal moderators",
            "यी सन्देशहरू समावेश गर्नुहोस् — यी DigiNepal मोडेरेटरसँग साझा गरिनेछन्",
        )
    val e2eNote: String
        get() = nl(
            "Chats are end-to-end encrypted. Moderators can only read messages you choose to include.",
            "च्याटहरू एन्ड-टु-एन्ड इन्क्रिप्टेड छन्। तपाईंले समावेश गरेका सन्देश मात्र मोडेरेटरले पढ्न सक्छन्।",
        )
    val reportThanks: String
        get() = nl(
            "Thanks — we've received your report",
            "धन्यवाद — तपाईंको रिपोर्ट प्राप्त भयो",
        )
    val alsoBlock: String
        get() = nl("Also block this account", "यो खाता ब्लक पनि गर्नुहोस्")

    /** Report reason ids in display order; [reasonLabel] maps each id to its
     *  localized label. "other" stays last. */
    val reasons = listOf(
        "spam", "harassment", "impersonation", "nudity", "violence", "self_harm", "scam",
        "other",
    )

    /**
     * Any id with no branch here, including "other" and unknown ids, gets the "Something else"
     * label. A reason added to reasons without its own branch still shows a label instead of
     * failing.
     */
    fun reasonLabel(r: String): String = when (r) {
        "spam" -> nl("Spam", "स्प्याम")
        "harassment" -> nl(
            "Harassment or bullying", "उत्पीडन वा दुर्व्यवहार",
        )
        "impersonation" -> nl(
            "Pretending to be someone else", "अरू कोही भएको बहाना",
        )
        "nudity" -> nl("Nudity or sexual content", "नग्नता वा यौन सामग्री")
        "violence" -> nl("Violence or threats", "हिंसा वा धम्की")
        "self_harm" -> nl("Self-harm or suicide", "आत्मघात वा आत्महत्या")
        "scam" -> nl("Scam or fraud", "ठगी वा जालसाजी")
        else -> nl("Something else", "अरू केही")
    }

    /** Live mute state for a thread row: a formatted end time, or a bare
     *  "Muted" for the indefinite mute. Null when not muted right now. */
    fun muteLabel(m: ChatSafety.Mute?, now: Long): String? {
        // Returns null when there is no mute record, or when activeAt says the mute is not in
        // force at now, such as a timed mute whose end has already passed.
        if (m == null || !m.activeAt(now)) return null
        val until = m.untilMs
        // A mute that is always on, or that has no end time, has nothing to format, so it gets the
        // plain label.
        if (m.always || until == null) {
            return nl("Muted", "म्युट गरिएको")
        }
        // Both instants become yyyyMMdd strings in the device's default time zone. Locale.ROOT
        // keeps the digits fixed, so the two strings can be compared directly.
        val sameDay = SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(Date(until)) ==
            SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(Date(now))
        // For example, with now at 09:00 and untilMs at 18:30 on the same day, the result is
        // "Muted until 18:30". An end on a later day also adds the weekday, day and month.
        // Locale.getDefault sets those names from the device locale, not from nl.
        val formatted = if (sameDay) {
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(until))
        } else {
            SimpleDateFormat("EEE d MMM, HH:mm", Locale.getDefault()).format(Date(until))
        }
        return nl("Muted until $formatted", "$formatted सम्म म्युट")
    }
}
