/*
 * Holds fixed composable lambdas, each rendering one Text whose string comes from nl, called with
 * an English and a Nepali version. Because they are vals of an object, each lambda is built once
 * and the same instance is handed out on every use. The ones with a RowScope receiver can only run
 * inside a row scope, such as a button's content slot. The rest take no receiver.
 */
package com.telriRen.gov.np.smsimport

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.telriRen.gov.np.core.nl

/** Composable-lambda cache for the SMS import surfaces. */
internal object ComposableSingletonsSmsImportScreenKt {

    /**
     * Only this label and lambda_8 set SemiBold weight; the other labels keep Text's default
     * weight.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(
            nl("Turn on", "सुरु गर्नुहोस्"),
            fontWeight = FontWeight.SemiBold,
        )
    }

    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(nl("Continue", "जारी राख्नुहोस्"))
    }

    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text(nl("Not now", "अहिले होइन"))
    }

    internal val lambda_4: @Composable () -> Unit = {
        Text(nl("Allow DigiNepal to read SMS?", "DigiNepal लाई SMS पढ्न दिने?"))
    }

    /**
     * Both language versions are joined with + before the call, so nl receives one complete string
     * per language.
     */
    internal val lambda_5: @Composable () -> Unit = {
        Text(
            nl(
                "Android will ask for SMS access. DigiNepal uses it only to find bank and " +
                    "wallet alerts, reads them on this phone, and never uploads the message text.",
                "Android ले SMS अनुमति माग्नेछ। DigiNepal ले बैंक/वालेट सूचना खोज्न मात्र " +
                    "प्रयोग गर्छ, यही फोनमा पढ्छ, र सन्देशको पाठ कहिल्यै अपलोड गर्दैन।",
            ),
        )
    }

    internal val lambda_6: @Composable () -> Unit = {
        Text(nl("Settings", "सेटिङ"))
    }

    internal val lambda_7: @Composable () -> Unit = {
        Text(nl("Description", "विवरण"))
    }

    /**
     * It has the same RowScope receiver as lambda_1, lambda_2, lambda_3 and lambda_11, so it can
     * be passed to the same kind of slot as those.
     */
    internal val lambda_8: @Composable RowScope.() -> Unit = {
        Text(
            nl("Add to finance", "वित्तमा थप्नुहोस्"),
            fontWeight = FontWeight.SemiBold,
        )
    }

    internal val lambda_9: @Composable () -> Unit = {
        Text(nl("Sender", "पठाउने"))
    }

    internal val lambda_10: @Composable () -> Unit = {
        Text(nl("Bank name", "बैंकको नाम"))
    }

    internal val lambda_11: @Composable RowScope.() -> Unit = {
        Text(nl("Cancel", "रद्द"))
    }

    // ── Turn-off confirmation ──────────────────────────────────

    internal val lambda_12: @Composable () -> Unit = {
        Text(nl("Turn off SMS spends?", "SMS खर्च बन्द गर्ने?"))
    }

    /**
     * This goes with the lambda_12 title under the turn-off heading. It only displays the text and
     * carries out none of the deletion the text describes.
     */
    internal val lambda_13: @Composable () -> Unit = {
        Text(
            nl(
                "DigiNepal stops reading SMS and deletes the review list, rules and settings " +
                    "stored on this phone. You can also remove the SMS permission in Android Settings.",
                "DigiNepal ले SMS पढ्न छोड्छ र यो फोनमा भएको सूची, नियम र सेटिङ मेटाउँछ। " +
                    "Android Settings मा SMS अनुमति पनि हटाउन सक्नुहुन्छ।",
            ),
        )
    }
}
