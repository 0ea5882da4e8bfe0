/** The rental fleet's pieces: listing classes, class chips, car photo, status pill, verify prompt and the pause/activate call. */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.NepGoApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The classes a car can be listed under, key to label. */
internal val LIST_TYPES = listOf(
    "car" to "Car",
    "suv" to "SUV",
    "jeep" to "Jeep",
    "van" to "Van",
    "ev" to "EV",
)

/** One choice of a chip row; the selected one is filled. */
@Composable
internal fun ChoiceChip(label: String, selected: Boolean, icon: ImageVector? = null, onClick: () -> Unit) {
    Row(
        Modifier.padding(end = 8.dp, bottom = 8.dp).clip(Ng.shapeSm)
            .background(if (selected) Ng.ink else Ng.card)
            .border(1.dp, if (selected) Ng.ink else Ng.lineStrong, Ng.shapeSm)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) { Icon(icon, null, Modifier.size(16.dp), tint = if (selected) Ng.paper else Ng.ink); Spacer(Modifier.width(6.dp)) }
        Text(label, color = if (selected) Ng.paper else Ng.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** A car's first photo, or its class icon while there is none. */
@Composable
internal fun CarPhoto(photoId: String?, modifier: Modifier, cls: String) {
    val url = NepGoApi.avatarUrl(photoId)
    Box(modifier.background(Ng.greenTint), contentAlignment = Alignment.Center) {
        Icon(NgIcons.forCarClass(cls), null, Modifier.size(28.dp), tint = Ng.green)
        if (url != null) coil.compose.AsyncImage(model = url, contentDescription = null,
            contentScale = ContentScale.Crop, modifier = Modifier.matchParentSize())
    }
}

/** A listing's status: listed in green, paused in amber, anything else muted. */
@Composable
internal fun StatusPill(status: String, label: String) = when (status) {
    "active" -> Pill(label, Ng.green, Ng.greenTint)
    "paused" -> Pill(label, Ng.amber, Ng.amberTint, NgIcons.pause)
    else -> Pill(label, Ng.muted, Ng.line)
}

/** The prompt on an unverified car: where its bluebook stands, and the button to add it. */
@Composable
internal fun CarVerifyPrompt(session: NepGoSession, car: NepGoApi.Car, onVerify: () -> Unit) {
    val state = docState(session.docFor("bluebook", "car:${car.id}"))
    Column(Modifier.fillMaxWidth().clip(Ng.shapeSm).background(Ng.amberTint).padding(12.dp)) {
        Text(
            if (state == KycState.Pending) "Bluebook under review. The car shows to renters once it's approved."
            else "Add this car's bluebook to show it to renters.",
            color = Ng.ink, fontSize = 12.5.sp,
        )
        if (state != KycState.Pending) GhostButton("Add bluebook", Modifier.padding(top = 8.dp), icon = NgIcons.book, small = true, onClick = onVerify)
    }
}

/** Pauses or re-lists [car]; the card shows busy until the server answers, then the fleet reloads. */
internal fun setStatus(
    scope: CoroutineScope, busy: MutableState<String?>, err: MutableState<String?>, tick: MutableIntState,
    car: NepGoApi.Car, status: String,
) {
    busy.value = car.id; err.value = null
    scope.launch {
        try { NepGoApi.setCarStatus(car.id, status); tick.intValue++ } catch (e: Throwable) { err.value = errText(e) }
        busy.value = null
    }
}
