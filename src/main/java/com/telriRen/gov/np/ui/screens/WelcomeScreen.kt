/*
 * Builds the welcome screen from top to bottom: a status bar, a language switch pinned to the
 * right, a centred brand block, and a bottom call-to-action that moves the user to the OTP screen.
 * The brand block takes weight 1f, so it absorbs all leftover height, which keeps the
 * call-to-action at the bottom on any screen size. BottomCta is a ColumnScope extension that draws
 * a divider above whatever action content it receives.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.l10n
import com.telriRen.gov.np.ui.components.DigiNPLEmblem
import com.telriRen.gov.np.ui.components.LangSwitch
import com.telriRen.gov.np.ui.components.PrimaryButton
import com.telriRen.gov.np.ui.components.StatusBar
import com.telriRen.gov.np.ui.theme.Tokens

/**
 * The router's only use here is a single router.go(Screen.Otp) call when the sign-in button is
 * tapped.
 */
@Composable
fun WelcomeScreen(router: Router) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        StatusBar()

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            LangSwitch()
        }

        // Modifier.weight needs the outer Column's scope and gives this block the height left
        // after the top row and BottomCta. Arrangement.Center then centres its children vertically
        // inside that space.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            DigiNPLEmblem(180.dp)
            Spacer(Modifier.height(16.dp))
            // Both spans sit in one Text, so "Digi" in the accent colour and "Nepal" in the text
            // colour share one font size and baseline.
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = Tokens.accent)) { append("Digi") }
                    withStyle(SpanStyle(color = Tokens.text)) { append("Nepal") }
                },
                fontSize = Tokens.tDisplay,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            // The tagline passes through l10n and contains an explicit line break. widthIn(max =
            // 270.dp) wraps longer translations instead of letting them stretch across the screen.
            Text(
                text = l10n("The everyday app for Nepal\nChat · Call · Ride · Pay · and more"),
                fontSize = 14.sp,
                color = Tokens.text2,
                textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(max = 270.dp),
            )
            Spacer(Modifier.height(16.dp))
            // The border comes before the padding in the chain, so it is drawn outside the 12 by 7
            // dp inner padding and encloses the icon and text with space around them.
            Row(
                modifier = Modifier
                    .border(0.5.dp, Tokens.borderStrong, RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The null content description leaves the lock icon unannounced, and the text
                // beside it carries the meaning.
                Icon(Icons.Filled.Lock, null, modifier = Modifier.size(11.dp), tint = Tokens.text3)
                Spacer(Modifier.width(6.dp))
                Text(l10n("Encrypted · Made in Nepal"), fontSize = 11.5.sp, color = Tokens.text3)
            }
        }

        BottomCta {
            PrimaryButton(l10n("Sign in with DTLAuth"), icon = Icons.Filled.Badge, onClick = {
                router.go(Screen.Otp)
            })
        }
    }
}

/**
 * The ColumnScope receiver lets this be called only inside a Column. The content lambda runs in
 * the inner, horizontally centred Column.
 */
@Composable
fun ColumnScope.BottomCta(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // The divider sits inside the padded column, so it spans the full width minus 16 dp on
        // each side.
        HorizontalDivider(thickness = 0.5.dp, color = Tokens.border)
        Spacer(Modifier.height(12.dp))
        content()
    }
}
