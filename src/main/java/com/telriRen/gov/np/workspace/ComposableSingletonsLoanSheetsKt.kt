/*
 * Holds eleven composable text lambdas, each created once when the object is first read and then
 * shared by every caller. lambda_1 and lambda_2 show a fixed "Rs " text that bypasses nl. Every
 * other lambda passes nl an English string followed by two Devanagari forms. The labels cover a
 * contact search hint, notes, yearly interest, and confirmations for reopening or deleting a loan.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl

internal object ComposableSingletonsLoanSheetsKt {
    internal val lambda_1: @Composable () -> Unit = {
        Text("Rs ")
    }

    /**
     * Same text as lambda_1 but a separate instance, so editing one leaves the other unchanged.
     */
    internal val lambda_2: @Composable () -> Unit = {
        Text("Rs ")
    }

    internal val lambda_3: @Composable () -> Unit = {
        Text(
            nl(
                "Name, @handle or DigiNumber",
                "नाम, @handle वा DigiNumber",
                "नाम, @handle या DigiNumber"
            )
        )
    }

    internal val lambda_4: @Composable () -> Unit = {
        Text(
            nl("Note (optional)", "टिप्पणी (ऐच्छिक)", "नोट (वैकल्पिक)")
        )
    }

    internal val lambda_5: @Composable () -> Unit = {
        Text(
            nl("Yearly interest", "वार्षिक ब्याज", "वार्षिक ब्याज")
        )
    }

    internal val lambda_6: @Composable () -> Unit = {
        Text(
            nl("% a year", "% वार्षिक", "% प्रति वर्ष")
        )
    }

    /**
     * Same three strings as lambda_4, held separately, so a wording change has to be made in both
     * to keep them matching.
     */
    internal val lambda_7: @Composable () -> Unit = {
        Text(
            nl("Note (optional)", "टिप्पणी (ऐच्छिक)", "नोट (वैकल्पिक)")
        )
    }

    internal val lambda_8: @Composable () -> Unit = {
        Text(
            nl("Note", "टिप्पणी", "नोट")
        )
    }

    internal val lambda_9: @Composable () -> Unit = {
        Text(
            nl(
                "Reopen this loan?",
                "यो सापटी फेरि खोल्ने?",
                "यह उधार फिर से खोलें?"
            )
        )
    }

    internal val lambda_10: @Composable () -> Unit = {
        Text(
            nl(
                "The outstanding amount becomes due again and the loss is removed from your summary.",
                "बाँकी रकम फेरि तिर्नुपर्ने हुन्छ र नोक्सान सारांशबाट हट्छ।",
                "बकाया राशि फिर से देय होगी और नुकसान सारांश से हटेगा।"
            )
        )
    }

    internal val lambda_11: @Composable () -> Unit = {
        Text(
            nl("Delete this loan?", "यो सापटी मेटाउने?", "यह उधार हटाएँ?")
        )
    }
}
