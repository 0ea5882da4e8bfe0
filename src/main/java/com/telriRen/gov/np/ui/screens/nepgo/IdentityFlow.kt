/*
 * Builds the identity verification UI: a summary card and a full-screen dialog that walk through
 * the ID front, the ID back (required for drivers, optional for riders), a photo holding the ID
 * and a live selfie. identitySteps folds the user's documents into one state per step, which both
 * the card and the finished screen read. The dialog keeps its position in three saveable states:
 * step, idBack and finished. back() walks them backward and advance() walks them forward. Each
 * capture screen hands saving to DocCapturePanel, mirrors its busy flag to hold navigation still,
 * and reads the saved document's state from the session to pick the button it shows.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import com.telriRen.gov.np.core.NepGoApi
import kotlinx.coroutines.launch

/**
 * Step count used for step numbering, the progress segments, the upper bound when clamping the
 * start step, the Finish label and the point where advance stops moving forward.
 */
const val IDENTITY_STEPS = 3

// The document of the given kind whose ref is empty.
private fun identityStepsDoc(me: NepGoApi.Me, kind: String) =
    me.docs.firstOrNull { it.kind == kind && it.ref == "" }

// Worst state wins.
private fun worst(states: List<KycState>): KycState = when {
    // Checks run in this order, so one rejected document outweighs every other state; for example
    // [Approved, Pending] gives Pending, while [Approved, Missing] gives Missing.
    KycState.Rejected in states -> KycState.Rejected
    KycState.Expired in states -> KycState.Expired
    KycState.Missing in states -> KycState.Missing
    // An empty list would also pass here and give Approved; identitySteps never passes one, since
    // its photo list always holds the front entry.
    states.all { it == KycState.Approved } -> KycState.Approved
    else -> KycState.Pending
}

// The three identity steps, derived from the user's documents.
internal fun identitySteps(me: NepGoApi.Me, driver: Boolean): List<IdentityStep> {
    val idType = me.profile.id_type
    val front = identityStepsDoc(me, "id_front")
    val back = identityStepsDoc(me, "id_back")
    // A driver's list always holds both entries, nulls included, so an absent back still feeds
    // docState(null) into the combined state; a rider's list drops a null back, so the back only
    // weighs in once it exists.
    val photoDocs = (if (driver) listOf(front, back) else listOf(front) + listOfNotNull(back))
    val photoState = worst(photoDocs.map { docState(it) })
    // Only a rejected photo supplies the step 1 reason; the front is checked before the back, so a
    // rejected front's reason wins when both are rejected.
    val photoReason = photoDocs
        .filterNotNull()
        .firstOrNull { docState(it) == KycState.Rejected }
        ?.reject_reason
    val holding = identityStepsDoc(me, "id_selfie")
    val legacy = identityStepsDoc(me, "selfie")
    // Each step carries a reason only while its document is rejected, otherwise null, so the card
    // falls back to the step's line.
    return listOf(
        IdentityStep(
            1, "Photo of your ID",
            if (driver) "${idName(idType)}, front and back, and its number"
            else "${idName(idType)} front and its number",
            photoState, photoReason,
        ),
        IdentityStep(
            2, "Hold your ID next to your face",
            "A photo of you holding the same ID",
            docState(holding),
            if (holding != null && docState(holding) == KycState.Rejected) holding.reject_reason else null,
        ),
        IdentityStep(
            3, "Live selfie",
            "Front camera, with your face in the circle",
            docState(legacy),
            if (legacy != null && docState(legacy) == KycState.Rejected) legacy.reject_reason else null,
        ),
    )
}

// Card listing the three identity steps; each row opens its step.
@Composable
fun IdentityStepsCard(me: NepGoApi.Me, driver: Boolean, onOpen: (Int) -> Unit) {
    // Steps are recomputed from me on each composition, so the card follows whatever Me it is
    // given.
    val steps = identitySteps(me, driver)
    // uploaded counts steps flagged done; next is the first step not done, which the action button
    // beneath the list opens.
    val uploaded = steps.count { it.done }
    val next = steps.firstOrNull { !it.done }
    NgCard(padding = 0.dp) {
        Column(Modifier.fillMaxWidth().padding(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 6.dp)) {
            Eyebrow(if (driver) "Part 1 \u00b7 Identity" else "Identity", color = Ng.green)
            Text(
                text = when {
                    // With all three done, the heading splits on whether every step is approved;
                    // otherwise it reports progress, e.g. one done step gives "1 of 3 done".
                    uploaded == IDENTITY_STEPS ->
                        if (steps.all { it.state == KycState.Approved }) "Your identity is verified"
                        else "All three uploaded. The verification team is reviewing them."
                    else -> "$uploaded of $IDENTITY_STEPS done \u00b7 takes about two minutes"
                },
                color = Ng.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 19.sp,
            )
        }
        // A divider precedes every row, so the header is also set apart from the first row.
        steps.forEach { s ->
            HorizontalDivider(color = Ng.line)
            // The whole row is clickable and passes the step number, 1 to 3, to onOpen;
            // IdentityFlow takes the same number as its start.
            Row(
                Modifier.fillMaxWidth()
                    .clickable(
                        onClickLabel = "Open step ${s.n}, ${s.title}",
                    ) { onOpen(s.n) }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StepBadge(s.n, s.state)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(s.title, color = Ng.ink, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 19.sp)
                    // Rejected and expired count as blocking: the row then turns red and shows the
                    // rejection reason if one exists, otherwise the step's usual line.
                    val blocking = s.state == KycState.Rejected || s.state == KycState.Expired
                    Text(
                        text = if (blocking && !s.reason.isNullOrBlank()) s.reason else s.line,
                        color = if (blocking) Ng.red else Ng.muted,
                        fontSize = 12.5.sp, lineHeight = 17.sp,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(5.dp))
                    KycChip(s.state)
                }
                Spacer(Modifier.width(8.dp))
                Icon(NgIcons.chevron, null, Modifier.size(16.dp), Ng.muted)
            }
        }
        // One action beneath the list for the first step not yet done; hidden once every step is done.
        if (next != null) {
            Box(Modifier.padding(start = 14.dp, top = 4.dp, end = 14.dp, bottom = 14.dp)) {
                // The label depends on uploaded rather than next, so "Start verification" appears
                // only when no step counts as done.
                InkButton(
                    if (uploaded == 0) "Start verification" else "Continue with step ${next.n}",
                    onClick = { onOpen(next.n) }, icon = NgIcons.camera, accent = Ng.green,
                )
            }
        }
    }
}

/**
 * Draws the circular step marker: a white check on green when approved, a clock on amber tint when
 * pending, an alert on red tint when rejected or expired, and the plain step number for any other
 * state.
 */
@Composable
private fun StepBadge(n: Int, state: KycState) {
    val blocking = state == KycState.Rejected || state == KycState.Expired
    // Only Missing draws a visible outline; every other state gets a transparent one.
    Box(
        Modifier.size(34.dp).clip(CircleShape)
            .then(
                if (state == KycState.Approved) Modifier.background(Ng.green)
                else if (state == KycState.Pending) Modifier.background(Ng.amberTint)
                else if (blocking) Modifier.background(Ng.redTint)
                else Modifier.background(Ng.paper)
            )
            .border(1.dp, if (state == KycState.Missing) Ng.lineStrong else Color.Transparent, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (state == KycState.Approved) {
            Icon(NgIcons.check, null, Modifier.size(18.dp), Color.White)
        } else if (state == KycState.Pending) {
            Icon(NgIcons.clock, null, Modifier.size(18.dp), Ng.amber)
        } else if (blocking) {
            Icon(NgIcons.alert, null, Modifier.size(18.dp), Ng.red)
        } else {
            Text(n.toString(), color = Ng.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// The full-screen flow through the three identity steps.
@Composable
fun IdentityFlow(
    session: NepGoSession, driver: Boolean, start: Int,
    backFirst: Boolean = false, onClose: () -> Unit,
) {
    // The dialog spans the full window and ignores taps outside it; onClose serves as the dismiss
    // callback and is also passed to the content, which calls it from its own buttons and Back
    // handling.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnClickOutside = false,
            // Blocks screenshots and screen recording of the dialog.
            securePolicy = SecureFlagPolicy.SecureOn,
        ),
    ) {
        IdentityFlowContent(session, driver, start, backFirst, onClose)
    }
}

@Composable
private fun IdentityFlowContent(
    session: NepGoSession, driver: Boolean, start: Int,
    backFirst: Boolean, onClose: () -> Unit,
) {
    // Clamped into 1..IDENTITY_STEPS, so a start of 0 opens step 1 and 5 opens step 3; saved so
    // the position survives recreation.
    val step = rememberSaveable { mutableIntStateOf(start.coerceIn(1, IDENTITY_STEPS)) }
    // Step 1 is two screens: the front, then the back.
    val idBack = rememberSaveable { mutableStateOf(backFirst && start == 1) }
    // Once set, finished swaps in the Finished screen and overrides the step shown in the header
    // and progress bar.
    val finished = rememberSaveable { mutableStateOf(false) }
    // busy mirrors DocCapturePanel's save flag; it is not saveable, so it starts false again after
    // recreation.
    val busy = remember { mutableStateOf(false) }
    // me may be null, and then a loading block replaces the screens below the header.
    val me = session.me
    val idType = me?.profile?.id_type

    // Backward moves mirror advance: from step 2, Back lands on step 1's back screen, not its
    // front, and from step 1's front or the finished screen it closes the flow.
    fun back() {
        if (busy.value) return // no Back mid-save
        when {
            finished.value -> onClose()
            step.intValue == 1 && idBack.value -> idBack.value = false
            // Example: at step 3 Back gives step 2; at step 2 it gives step 1 with idBack set, the
            // screen advance left from.
            step.intValue > 1 -> { step.intValue -= 1; if (step.intValue == 1) idBack.value = true }
            else -> onClose()
        }
    }
    // System back follows the same rules as the Back button.
    BackHandler(onBack = ::back)

    Column(
        Modifier.fillMaxSize().background(Ng.paper).systemBarsPadding().imePadding(),
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The arrow shows wherever back() would move within the flow; on step 1's front or the
            // finished screen the same button reads Close, matching back()'s onClose branches.
            val backHere = !finished.value && (step.intValue != 1 || idBack.value)
            RoundIcon(
                if (backHere) NgIcons.back else NgIcons.close,
                if (backHere) "Back" else "Close",
                onClick = ::back,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Eyebrow(
                    when { finished.value -> "Identity"; else -> "Step ${step.intValue} of $IDENTITY_STEPS" },
                    color = Ng.green,
                )
                Text("Verify your identity", color = Ng.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            if (!finished.value) {
                // This second close is hidden on the finished screen, where the left button
                // already closes, and does nothing while a save runs.
                RoundIcon(NgIcons.close, "Close") { if (!busy.value) onClose() }
            }
        }
        // Progress: one segment per step.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 0.dp).padding(bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
        ) {
            // A segment fills once its step is reached, e.g. at step 2 segments 1 and 2 are green;
            // all fill when finished.
            for (n in 1..IDENTITY_STEPS) {
                val filled = finished.value || n <= step.intValue
                Box(
                    Modifier.weight(1f).height(5.dp).clip(CircleShape)
                        .background(if (filled) Ng.green else Ng.line),
                )
            }
        }
        if (me == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { LoadingBlock("Loading your verification") }
        } else {
            // Key by step and screen: 0 is the finished screen, otherwise step * 10 plus 1 for the ID back.
            val screenKey = if (finished.value) 0 else step.intValue * 10 + (if (idBack.value) 1 else 0)
            // For example, step 1's back gives key 11 and step 3 gives 30; any change of key fades
            // from the old screen to the new one.
            AnimatedContent(
                targetState = screenKey,
                transitionSpec = {
                    fadeIn(tween(220)) togetherWith fadeOut(tween(150))
                },
                modifier = Modifier.weight(1f),
                label = "identity-step",
            ) { screen ->
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp).padding(top = 14.dp, bottom = 32.dp),
                ) {
                    // The screen is decoded from the key each content slot was created with, not
                    // from the live step, so a screen fading out keeps showing its own content.
                    if (screen == 0) {
                        Finished(me, driver, onClose)
                    } else {
                        // Decoding reverses the key: 11 gives s = 1 and back = true, 20 gives s =
                        // 2 and back = false.
                        val s = screen / 10
                        val back = screen % 10 == 1
                        val (title, sub) = when {
                            s == 1 && !back -> "Photo of your ID" to
                                "Photograph the front of your ${idName(idType).lowercase()} and type its number exactly as printed."
                            s == 1 -> "Back of your ID" to
                                if (driver) "Drivers need both sides of the ID."
                                else "Optional for riders. It helps if you rent a car later."
                            s == 2 -> "Hold your ID next to your face" to
                                "Take a photo of yourself holding the same ID beside your face. The reviewer compares the two."
                            else -> "Take a live selfie" to
                                "Your front camera opens with a circle. Fit your face inside it and hold still. The photo is taken only when your face is in place."
                        }
                        SerifTitle(title, fontSize = 26.sp, modifier = Modifier.semantics { heading() })
                        Spacer(Modifier.height(4.dp))
                        Body(sub)
                        Spacer(Modifier.height(14.dp))
                        // Asks for the legal name on the ID front screen while none is saved.
                        if (s == 1 && !back && me.profile.legal_name.isNullOrBlank()) {
                            LegalNameCard(session)
                            Spacer(Modifier.height(14.dp))
                        }
                        // The document kind follows the same four-way split as the titles: front,
                        // back, photo holding the ID, then live selfie.
                        val kind = when {
                            s == 1 && !back -> "id_front"; s == 1 -> "id_back"; s == 2 -> "id_selfie"; else -> "selfie"
                        }
                        val target = DocTarget(kind, docTitle(kind, idType))
                        // Read from session.docFor on every composition, so the button follows the
                        // state after a save.
                        val st = docState(session.docFor(kind))

                        // The local wrapper lets ::advance be passed as a no-argument callback to
                        // both the panel and the buttons.
                        fun advance() { advance(step, idBack, finished) }
                        // key(kind) gives the panel a separate identity per document kind, so
                        // state it remembers for one kind is not carried into another.
                        key(kind) {
                            DocCapturePanel(
                                target, session,
                                onDone = ::advance,
                                onBusy = { busy.value = it },
                                step = "Step $s of $IDENTITY_STEPS", stepped = true,
                            )
                        }
                        Spacer(Modifier.height(12.dp))
                        // Locked means the saved document is pending or approved; a Continue
                        // button (Finish on step 3) then moves on without a new capture, disabled
                        // while busy. For rejected, expired or missing documents only the panel's
                        // own onDone advances, except on a rider's ID back screen, which offers a
                        // skip.
                        val locked = st == KycState.Pending || st == KycState.Approved
                        if (locked) {
                            InkButton(
                                if (s == IDENTITY_STEPS) "Finish" else "Continue",
                                onClick = ::advance, enabled = !busy.value, icon = NgIcons.chevron,
                                accent = Ng.green,
                            )
                        } else if (s == 1 && back && !driver) {
                            // The ID back is optional for a rider, so it can be skipped.
                            GhostButton("Skip for now", modifier = Modifier.fillMaxWidth(), onClick = ::advance, enabled = !busy.value)
                        }
                    }
                }
            }
        }
    }
}

// The legal name, asked for on the first ID step and saved on its own, apart from the document.
@Composable
private fun LegalNameCard(session: NepGoSession) {
    // The scope is tied to this card, so a save still running is cancelled if the card leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Only the typed name is saved across recreation; the saving and error states start fresh.
    val name = rememberSaveable { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    NgCard {
        NgField(name.value, { name.value = it }, "Full legal name",
            hint = "As printed on your ID",
            maxLength = 80,
        )
        // The hint shows once something is typed but the trimmed name is under 3 characters; e.g.
        // " Al " trims to "Al", length 2, so the hint shows and Save stays disabled.
        if (name.value.isNotBlank() && name.value.trim().length < 3) {
            Text("Enter your full name.", color = Ng.red, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        }
        ErrorNote(err.value)
        Spacer(Modifier.height(10.dp))
        // Enabled by the same trimmed-length rule, so blank or two-letter input can't be sent; the
        // trimmed text is what gets saved.
        GhostButton("Save name", Modifier.fillMaxWidth(), busy = saving.value,
            enabled = name.value.trim().length >= 3, icon = NgIcons.check,
        ) {
            // The previous error is cleared before each attempt, and saving stays true until the
            // call ends either way, through finally.
            saving.value = true; err.value = null
            scope.launch {
                try {
                    session.saveLegalName(name.value.trim())
                } catch (e: Exception) {
                    // Any exception is caught and its message shown through ErrorNote; the typed
                    // name stays for another try.
                    err.value = e.message
                } finally {
                    saving.value = false
                }
            }
        }
    }
}

// Shown once the last step is done.
@Composable
private fun Finished(me: NepGoApi.Me, driver: Boolean, onClose: () -> Unit) {
    // Recomputed from me rather than taken from the flow, so "Identity verified" appears only when
    // every step's document is approved.
    val allDone = identitySteps(me, driver).all { it.state == KycState.Approved }
    Column(Modifier.fillMaxWidth().padding(top = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(72.dp).clip(CircleShape).background(Ng.greenTint),
            contentAlignment = Alignment.Center,
        ) { Icon(NgIcons.shield, null, Modifier.size(34.dp), Ng.green) }
        Spacer(Modifier.height(16.dp))
        SerifTitle(if (allDone) "Identity verified" else "Thanks, that's everything", fontSize = 26.sp,
            modifier = Modifier.semantics { heading() })
        Spacer(Modifier.height(6.dp))
        Text(
            when {
                allDone && driver -> "Next, add your driving licence and vehicle documents."
                allDone -> "You're all set to ride and hire drivers."
                driver -> "The verification team reviews your photos, usually within a day. Next, add your driving licence and vehicle documents."
                me.profile.legal_name.isNullOrBlank() ->
                    "Add your full legal name in Your details to start riding. The verification team reviews your photos, usually within a day."
                else -> "You can ride now. The verification team reviews your photos, usually within a day."
            },
            color = Ng.muted, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 20.sp,
        )
        Spacer(Modifier.height(22.dp))
        // Done closes the whole flow.
        InkButton("Done", onClick = onClose, icon = NgIcons.check, accent = Ng.green)
    }
}

/** Moves the identity flow on from its live step (the flow's own `advance`, and its decompiled wrappers). */
internal fun advance(
    step: androidx.compose.runtime.MutableIntState,
    idBack: androidx.compose.runtime.MutableState<Boolean>,
    finished: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Forward rules: step 1's front always moves to its back screen, even for riders, who may then
    // skip; any other screen before step 3 moves to the next step; step 3 sets finished. E.g. step
    // 1's back goes to step 2 with idBack cleared.
    when {
        step.intValue == 1 && !idBack.value -> idBack.value = true
        // Clearing idBack keeps the back-screen flag from carrying into steps 2 and 3.
        step.intValue < IDENTITY_STEPS -> { step.intValue += 1; idBack.value = false }
        else -> finished.value = true
    }
}
