/*
 * Draws a contact-verification screen with a header back button, an avatar, name and role lines, a
 * decorative QR-like grid, three fixed rows of digit groups and two action buttons. Navigation
 * goes through the passed Router: the back arrow leads to Screen.Passphrase and "Mark as verified"
 * leads to Screen.Hub. The grid comes from qrPattern, which marks three 3x3 corner blocks and
 * fills every other cell from a seeded generator, so the picture is the same on every run. QRStub
 * caches that grid with remember and lays it out as weighted rows of weighted cells.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Camera
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.ui.components.AppHeader
import com.telriRen.gov.np.ui.components.AvatarCircle
import com.telriRen.gov.np.ui.components.BtnVariant
import com.telriRen.gov.np.ui.components.IconBtn
import com.telriRen.gov.np.ui.components.PrimaryButton
import com.telriRen.gov.np.ui.components.StatusBar
import com.telriRen.gov.np.ui.theme.Tokens

@Composable
fun SafetyScreen(router: Router) {
    Column(Modifier.fillMaxSize()) {
        StatusBar()
        AppHeader(
            title = "Verify contact",
            leading = { IconBtn(Icons.AutoMirrored.Filled.ArrowBack) { router.go(Screen.Passphrase) } },
        )
        // weight(1f) gives this column whatever height the status bar, header and bottom area
        // leave, which keeps the buttons pinned to the bottom edge.
        Column(
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AvatarCircle(initials = "SS", size = 64.dp)
            Text("Kamala Rai", color = Tokens.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text("Secretary · Min. of Comm & IT", color = Tokens.text2, fontSize = 12.sp)
            QRStub()
            Box(
                Modifier.fillMaxWidth()
                    .clip(Tokens.rCard)
                    .background(Tokens.bgTile)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The monospace font gives every digit the same width, so the space-separated
                // groups line up vertically across the three lines.
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("28491 73625 91827 36490", color = Tokens.text, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    Text("15728 49362 18374 92651", color = Tokens.text, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    Text("83749 12659 28475 91836", color = Tokens.text, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                }
            }
            Text(
                "Compare this number in person, by call, or scan their QR. Both must match before sensitive comms.",
                color = Tokens.text2,
                fontSize = 11.5.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(max = 280.dp),
            )
        }
        BottomCta {
            PrimaryButton("Mark as verified", icon = Icons.Filled.VerifiedUser) { router.go(Screen.Hub) }
            Spacer(Modifier.height(10.dp))
            PrimaryButton("Scan their code", variant = BtnVariant.Secondary, icon = Icons.Filled.Camera) {}
        }
    }
}

@Composable
private fun QRStub() {
    // remember keeps the computed grid across recompositions, so qrPattern runs again only when
    // QRStub leaves and re-enters the composition.
    val cells = remember { qrPattern(11) }
    Box(
        Modifier.size(150.dp)
            .clip(Tokens.rCard)
            .background(Tokens.bgTile)
            .padding(10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Rows and cells share space through weight(1f), so every cell gets the same size: the
        // 150dp box minus 2×10dp padding leaves 130dp, and after ten 1dp gaps each of the 11 cells
        // is about 10.9dp.
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            cells.forEach { row ->
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(1.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { on ->
                        Box(Modifier.weight(1f).fillMaxHeight().background(if (on) Tokens.text else Color.Transparent))
                    }
                }
            }
        }
    }
}

/**
 * Returns an n×n grid indexed a[row][col], where true means a dark cell. n must be at least 3,
 * because finder(0, n - 3) would otherwise index a negative position and throw.
 */
private fun qrPattern(n: Int): Array<BooleanArray> {
    val a = Array(n) { BooleanArray(n) }
    fun finder(x: Int, y: Int) {
        for (i in 0..2) for (j in 0..2) {
            val edge = i == 0 || i == 2 || j == 0 || j == 2
            val center = i == 1 && j == 1
            a[x + i][y + j] = edge || center
        }
    }
    // These calls mark the top-left, top-right and bottom-left corners. With n = 11 the blocks
    // start at offsets 0 and 8.
    finder(0, 0); finder(0, n - 3); finder(n - 3, 0)

    // Deterministic pseudo-random fill (LCG) outside the three finder corners.
    var seed: Long = 0x9E3779B1L
    // Masking with 0xFFFFFFFF keeps the seed within 32 bits after each step. The returned value
    // takes bits 16–30, so it falls in the range 0..32767.
    fun next(): Int {
        seed = (seed * 1664525L + 1013904223L) and 0xFFFFFFFFL
        return ((seed ushr 16) and 0x7FFF).toInt()
    }
    for (r in 0 until n) for (c in 0 until n) {
        // This test mirrors the three finder() positions, so the random fill skips exactly the
        // corner blocks and leaves them as drawn.
        val inFinder = (r < 3 && c < 3) || (r < 3 && c >= n - 3) || (r >= n - 3 && c < 3)
        // Values 0..47 out of each 100 turn a cell dark, so roughly 48% of the filled cells end up
        // dark.
        if (!inFinder) a[r][c] = next() % 100 < 48
    }
    return a
}
