/*
 * Gives the live screens small functions that each read or write one value of a Compose state
 * holder: session snapshots, overlay text, flags, a string set, an optional timestamp, selected
 * chat lines and a long counter. Writes replace the holder's value, so any composable that read it
 * recomposes. The chat list builder filters lines through ChatSafety, then passes each remaining
 * line to LineItem as a keyed lazy item, along with the shared menu, mute, report and block
 * holders. A round icon button and a profile opener complete the helpers.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.jhalak.JhalakApi
import com.telriRen.gov.np.core.jhalak.JhalakLiveSession
import com.telriRen.gov.np.media.backdrop.Backdrop

/**
 * Reading state.value inside a composable subscribes that composable, so it recomposes whenever
 * the session publishes a new snapshot.
 */
private fun readGoLiveSnapshot4(state: State<JhalakLiveSession.Snapshot>) = state.value

private fun readWatchSnapshot60(state: State<JhalakLiveSession.Snapshot>) = state.value

private fun writeOverlayText73(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readOverlayText72(state: MutableState<String>) = state.value

private fun readOverlayFlag75(state: MutableState<Boolean>) = state.value

private fun writeOverlayFlag76(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOverlayOption77(state: State<Backdrop.Option?>) = state.value

private fun readOverlayFlag79(state: MutableState<Boolean>) = state.value

private fun writeOverlayFlag80(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOverlaySet82(state: MutableState<Set<String>>) = state.value

private fun writeOverlaySet83(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}

private fun readOverlayFlag85(state: MutableState<Boolean>) = state.value

private fun writeOverlayFlag86(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOverlayFlag88(state: MutableState<Boolean>) = state.value

private fun writeOverlayFlag89(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOverlayFlag91(state: MutableState<Boolean>) = state.value

private fun writeOverlayFlag92(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The holder accepts null, so a read can return null as well as a number, and callers must handle
 * both.
 */
private fun readOverlayLong94(state: MutableState<Long?>) = state.value

private fun writeOverlayLong95(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

/**
 * The two ChatLine reader and writer pairs act on whichever holder they are passed, so the caller
 * decides which selection is read or cleared.
 */
private fun readOverlayLine97(state: MutableState<JhalakLiveSession.ChatLine?>) = state.value

private fun writeOverlayLine98(state: MutableState<JhalakLiveSession.ChatLine?>, value: JhalakLiveSession.ChatLine?) {
    state.value = value
}

private fun readOverlayLine100(state: MutableState<JhalakLiveSession.ChatLine?>) = state.value

private fun writeOverlayLine101(state: MutableState<JhalakLiveSession.ChatLine?>, value: JhalakLiveSession.ChatLine?) {
    state.value = value
}

/**
 * MutableLongState is read through longValue, which keeps the value as a primitive long rather
 * than a boxed Long.
 */
private fun readOverlayLongValue103(state: MutableLongState) = state.longValue

private fun writeOverlayLongValue104(state: MutableLongState, value: Long) {
    state.longValue = value
}

/** Opens the person's profile unless [mine] is set. */
private fun openPersonUnlessMine(mine: Boolean, router: Router, person: JhalakApi.Person) {
    // When mine is true nothing happens, so tapping your own entry never navigates.
    if (!mine) router.openPerson(person.user_id)
}

/** Adds the visible chat lines; other people's lines are skipped when the author is blocked or the message is hidden. */
private fun LazyListScope.addLineItems(
    lines: List<JhalakLiveSession.ChatLine>,
    live: JhalakApi.Live?,
    lineMenu: MutableState<JhalakLiveSession.ChatLine?>,
    anon: Boolean,
    muted: MutableState<Boolean>,
    reportLine: MutableState<JhalakLiveSession.ChatLine?>,
    blockLine: MutableState<JhalakLiveSession.ChatLine?>,
) {
    // Your own lines always pass the filter. Other lines are checked against a hidden-item key of
    // live id and line id joined by a colon, so live "L1" and line "42" give "L1:42".
    val visible = lines.filter { line ->
        line.mine || (
            !ChatSafety.isAuthorBlocked(line.identity) &&
            !ChatSafety.isHiddenItem("message", "${live?.id.orEmpty()}:${line.id}")
        )
    }
    // Positions come from the filtered list, not from lines, because filtering shifts indexes.
    // Line ids are the item keys, so visible ids must be unique, since a lazy list rejects
    // duplicate keys.
    items(
        count = visible.size,
        key = { index -> visible[index].id },
    ) { index ->
        LineItem(
            line = visible[index],
            lineMenu = lineMenu,
            anon = anon,
            muted = muted,
            reportLine = reportLine,
            blockLine = blockLine,
        )
    }
}

/** Round icon button: white with a black icon when [onDark] is set, translucent black with a white icon otherwise. */
@Composable
private fun RoundIcon(icon: ImageVector, desc: String, onDark: Boolean = false, onClick: () -> Unit) {
    // The clip comes before background and clickable, so both the fill and the touch area are a 46
    // dp circle.
    Box(
        modifier = Modifier
            .size(46.dp)
            .clip(CircleShape)
            .background(
                if (onDark) Color.White else Color.Black.copy(alpha = 0.45f)
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The 22 dp icon is centred in the box, and its tint is the opposite of the fill so it
        // stays readable on either background.
        Icon(
            icon, contentDescription = desc,
            tint = if (onDark) Color.Black else Color.White,
            modifier = Modifier.size(22.dp),
        )
    }
}
