package com.telriRen.gov.np.ui.screens.nepgo

import android.view.WindowManager
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.core.NepGoApi

/** The documents hub's routing (a need or a step to the form, the identity flow or the document sheet), the rider goals and the secure window. */

/**
 * Opens what [need] asks for: the details form, the identity flow at its step (the back of the ID
 * first for "id_back"), or the document sheet for the document and its vehicle or car.
 */
internal fun openNeed(
    need: NepGoApi.Need, idType: String?, @Suppress("UNUSED_PARAMETER") session: NepGoSession,
    @Suppress("UNUSED_PARAMETER") profileEdit: Boolean, setProfileEdit: (Boolean) -> Unit, setFlowStep: (Int) -> Unit,
    setFlowBackFirst: (Boolean) -> Unit, setDoc: (DocTarget?) -> Unit,
) {
    when (need.kind) {
        "legal_name", "profile" -> setProfileEdit(true)
        "id_front", "id_back" -> { setFlowBackFirst(need.kind == "id_back"); setFlowStep(1) }
        "id_selfie" -> { setFlowBackFirst(false); setFlowStep(2) }
        "selfie" -> { setFlowBackFirst(false); setFlowStep(3) }
        else -> {
            val car = need.ref.takeIf { it.startsWith("car:") }?.removePrefix("car:")
            setDoc(DocTarget(need.kind, docTitle(need.kind, idType),
                plate = need.ref.takeIf { it.isNotEmpty() && car == null }, carId = car,
                subtitle = need.label.takeIf { it.isNotBlank() }))
        }
    }
}

/** Opens the identity flow at [step] from its front side. */
internal fun openStep(
    step: Int, @Suppress("UNUSED_PARAMETER") flowStep: Int, @Suppress("UNUSED_PARAMETER") flowBackFirst: Boolean,
    setFlowStep: (Int) -> Unit, setFlowBackFirst: (Boolean) -> Unit,
) {
    setFlowBackFirst(false)
    setFlowStep(step)
}

/** A driver checklist entry as the need it stands for. */
internal fun DriverCheck.asNeed() = NepGoApi.Need(kind, ref, when (state) {
    KycState.Pending -> "pending"; KycState.Rejected -> "rejected"; KycState.Expired -> "expired"
    KycState.Approved -> "approved"; else -> "missing"
}, title)

/** The rider's goals: ride and hire, rent a car, list a car; each open need leads to what it needs. */
@Composable
internal fun RiderGoals(me: NepGoApi.Me, cars: List<NepGoApi.Car>, onNeed: (NepGoApi.Need) -> Unit) {
    NgCard(padding = 0.dp) {
        GoalRow(NgIcons.car, "Ride and hire a driver", me.rider.ready, me.rider.missing, onNeed)
        GoalRow(NgIcons.key, "Rent a car", me.rider.rent_missing.isEmpty(), me.rider.rent_missing, onNeed)
        val listNeeds = (me.owner.missing + carNeeds(me, cars)).distinctBy { it.kind to it.ref }
        GoalRow(NgIcons.wallet, "List your car for rent", listNeeds.isEmpty(), listNeeds, onNeed)
    }
    Spacer(Modifier.height(12.dp))
}

/** Keeps screenshots and the recents thumbnail off this window while shown. */
@Composable
fun SecureWindow() {
    val view = LocalView.current
    DisposableEffect(view) {
        val window = (view.context as? android.app.Activity)?.window
        val had = window != null && (window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        SecureWindowRestoreFlag(window, had)
    }
}
