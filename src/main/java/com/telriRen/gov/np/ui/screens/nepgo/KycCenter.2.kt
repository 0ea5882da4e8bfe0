/*
 * Builds the scrollable verification screen for drivers and riders, and KycMode decides its
 * headings, onboarding checks and document sections. Session data drives the content: a reload
 * tick re-runs the refreshes, and while session.me is null only an error with retry or a loading
 * block shows before the column returns early. Taps on progress checks, identity steps and
 * document rows only set local state (doc, flowStep, flowBackFirst, profileEdit). That state
 * decides which overlay after the column is composed: the document sheet, the guided identity flow
 * or the erase confirmation. Erasure runs session.eraseKycData in a coroutine and reports failure
 * inline.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.NepGoApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * applying defaults to vehicles != null, so passing a vehicle list counts as applying unless the
 * caller overrides it. bottom is composed inside the column on both the early-return path and at
 * the end, so it always shows.
 */
@Composable
internal fun KycCenter(
    session: NepGoSession,
    mode: KycMode,
    vehicles: List<NepGoApi.Vehicle>? = null,
    applying: Boolean = vehicles != null,
    bottom: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    // A null doc means no document sheet is open. DocTargetSaver lets the open target be saved and
    // restored along with the other saveable flags.
    var doc by rememberSaveable(stateSaver = DocTargetSaver) { mutableStateOf<DocTarget?>(null) }
    // Zero means the guided identity flow is closed, and any positive value opens IdentityFlow at
    // that step (see the check below the column).
    var flowStep by rememberSaveable { mutableIntStateOf(0) }
    var profileEdit by rememberSaveable { mutableStateOf(false) }
    var flowBackFirst by rememberSaveable { mutableStateOf(false) }
    // The erase and reload flags below use plain remember, so unlike the saveable state above they
    // reset when the screen is recreated.
    var confirmErase by remember { mutableStateOf(false) }
    var erasing by remember { mutableStateOf(false) }
    var eraseError by remember { mutableStateOf<String?>(null) }
    // Incrementing this restarts the effect keyed on it, which is how the retry button refetches.
    var reloadTick by remember { mutableIntStateOf(0) }

    // Identity documents and personal details are shown here; secure the whole tab.
    SecureWindow()

    // Refresh on entry and whenever the tick changes.
    LaunchedEffect(reloadTick) {
        session.refreshMe()
        // Only the rider branch reads session.cars, so drivers skip that refresh.
        if (mode == KycMode.Rider) session.refreshCars()
    }
    // Open the guided flow only when session.identityStep asks for it,
    // then clear the request.
    LaunchedEffect(session.identityStep) {
        session.identityStep?.let {
            // backFirst is reset so a step opened on request starts the normal way rather than
            // reusing an earlier back-first choice.
            flowBackFirst = false
            flowStep = it
            // Clearing the request restarts this effect with null, which does nothing, so the flow
            // is not reopened on later recompositions.
            session.identityStep = null
        }
    }
    val profileRequester = remember { BringIntoViewRequester() }
    LaunchedEffect(profileEdit) {
        // Waits 120 ms after editing turns on and then asks the box around the details header to
        // scroll into view. runCatching keeps a failed request from escaping the effect.
        if (profileEdit) { delay(120); runCatching { profileRequester.bringIntoView() } }
    }

    val me = session.me
    val idType = me?.profile?.id_type

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 40.dp),
    ) {
        Eyebrow(if (mode == KycMode.Driver) "Driver documents" else "Your account", color = Ng.green)
        Spacer(Modifier.height(2.dp))
        SerifTitle(
            if (mode == KycMode.Driver) "Documents" else "Verification",
            size = 26.sp,
            modifier = Modifier.semantics { heading() },
        )
        Body(
            if (mode == KycMode.Driver)
                "Verify your identity first, then add your licence and vehicle documents. Everything must be approved before you can go online. Most reviews finish within a day."
            else
                "Verify your identity once to ride and hire drivers: a photo of your ID, a photo holding it, and a live selfie.",
            modifier = Modifier.padding(top = 2.dp, bottom = 12.dp),
        )

        if (me == null) {
            val err = session.meErr
            // The retry reuses the reload tick, so it triggers the same refreshes as entering the
            // screen.
            if (err != null) ErrorNote(err, onRetry = { reloadTick++ }) else LoadingBlock("Loading your verification")
            bottom()
            return@Column
        }

        // This only shows a notice; nothing here disables the document rows.
        if (!me.encryption_ready) {
            InfoNote(
                "Document uploads are paused right now. Your details are safe. Please try again later.",
                NgIcons.info,
                tint = Ng.amber,
                bg = Ng.amberTint,
            )
            Spacer(Modifier.height(12.dp))
        }

        // Driver onboarding progress; each check opens what it needs.
        if (mode == KycMode.Driver) {
            // A driver-hub user with no driver record who is not applying gets this hint instead
            // of the progress card.
            if (me.driver == null && !applying) {
                InfoNote("Apply to drive from Home first. You can already verify your identity and add your licence here.", NgIcons.info)
            } else {
                // openNeed gets the current profileEdit plus a setter for each piece of local
                // state, so one handler can open the profile form, the guided flow or a document
                // sheet.
                DriverProgressCard(me, onOpenDocs = null, onOpen = { c -> openNeed(c.asNeed(), idType, session, profileEdit, { profileEdit = it }, { flowStep = it }, { flowBackFirst = it }, { doc = it }) })
            }
        } else {
            // Rider: what's left for riding and hiring a driver; each row
            // opens what it needs.
            val cars = session.cars.orEmpty()
            RiderGoals(me, cars) { need -> openNeed(need, idType, session, profileEdit, { profileEdit = it }, { flowStep = it }, { flowBackFirst = it }, { doc = it }) }
        }

        // Identity steps; drivers and riders share the guided flow.
        val isDriverHub = mode == KycMode.Driver
        SectionHeader(if (isDriverHub) "Your identity" else "Verify your identity")
        // openStep receives the current step and backFirst flag with their setters, so it can
        // decide how to open or move the flow.
        IdentityStepsCard(me, driver = isDriverHub) { step -> openStep(step, flowStep, flowBackFirst, { flowStep = it }, { flowBackFirst = it }) }

        Box(Modifier.bringIntoViewRequester(profileRequester)) {
            SectionHeader(
                "Your details",
                action = if (profileEdit || me.profile?.legal_name.isNullOrBlank()) null else "Edit",
                onAction = { profileEdit = true },
            )
        }
        // The form shows while editing or while no profile exists yet.
        AnimatedContent(
            targetState = profileEdit || me.profile?.legal_name.isNullOrBlank(),
            transitionSpec = {
                fadeIn(tween(220)) togetherWith fadeOut(tween(150))
            },
            label = "profile",
        ) { editing ->
            if (editing) {
                ProfileForm(
                    session = session,
                    mode = mode,
                    draft = me.profile,
                    onCancel = if (me.profile?.legal_name.isNullOrBlank()) null else ({ profileEdit = false }),
                    onDone = { profileEdit = false },
                )
            } else {
                ProfileSummary(me.profile, mode)
            }
        }

        if (mode == KycMode.Driver) {
            SectionHeader("Driving licence")
            listOf("licence_front", "licence_back").forEach { type ->
                val t = DocTarget(type, docTitle(type, idType))
                DocRow(session, t) { doc = t }
            }

            SectionHeader("Vehicle documents")
            // Sorting on a Boolean puts true first, and the sort is stable. For example, plates A,
            // B, C with B primary become B, A, C.
            val vehicleList = vehicles.orEmpty().sortedByDescending { it.plate == me.driver?.primary_vehicle }
            when {
                // A null list means the user has not applied, while an empty list means they
                // applied but have no vehicles, so each case gets its own message.
                vehicles == null -> Body("Your vehicle's bluebook and insurance go here once you've applied to drive.")
                vehicleList.isEmpty() -> Body("Add a vehicle in the Vehicles tab to upload its bluebook and insurance.")
                else -> vehicleList.forEach { v ->
                    val primary = v.plate == me.driver?.primary_vehicle
                    // With make "Toyota" and model null the name is "Toyota". If both are null the
                    // join is blank and the class text is used instead.
                    val name = listOfNotNull(v.make, v.model).joinToString(" ").ifBlank { v.cls.cap() }
                    Row(
                        Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A vehicle with no class gets the "car" icon.
                        Icon(NgIcons.forRideClass(v.cls ?: "car"), null, Modifier.size(20.dp), tint = Ng.ink)
                        Spacer(Modifier.width(8.dp))
                        Text(name, color = Ng.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f))
                        if (primary) {
                            Pill("Active", color = Ng.green, bg = Ng.greenTint, icon = NgIcons.check)
                            Spacer(Modifier.width(6.dp))
                        }
                        PlateBadge(v.plate, false)
                    }
                    listOf("bluebook", "insurance").forEach { type ->
                        val t = DocTarget(type, docTitle(type, idType), plate = v.plate, subtitle = "$name · ${v.plate}")
                        DocRow(session, t) { doc = t }
                    }
                }
            }
        } else {
            val cars = session.cars.orEmpty()
            if (cars.isNotEmpty()) {
                SectionHeader("Your rental cars")
                Body(
                    "Each car appears to renters once its bluebook and your ID card are approved.",
                    fontSize = 12.5.sp,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                cars.forEach { car ->
                    val t = DocTarget("bluebook", docTitle("bluebook", idType), carId = car.id, subtitle = car.title)
                    DocRow(
                        session,
                        t,
                        extra = if (car.verified == true) "Visible to renters" else "Hidden until verified",
                    ) { doc = t }
                }
            }
        }

        // Account data: one erasure for everything stored here.
        Spacer(Modifier.height(22.dp))
        NgCard(border = Color.Transparent, bg = Ng.greenTint) {
            Body(
                "NepGo keeps your verification material and the details you add here, " +
                    "encrypted with your own key. Each category is shown separately above, " +
                    "or you can erase all of it at once below.",
                fontSize = 12.5.sp,
            )
        }
        // Shows the message set when an erase attempt fails.
        ErrorNote(eraseError)
        Spacer(Modifier.height(12.dp))
        GhostButton(
            "Delete my verification data",
            Modifier.fillMaxWidth(),
            tint = Ng.red,
            enabled = me.docs.isNotEmpty() || !me.profile?.legal_name.isNullOrBlank(),
            loading = erasing,
            icon = NgIcons.trash,
            onClick = { confirmErase = true },
        )
        Spacer(Modifier.height(8.dp))

        bottom()
    }

    // Composed outside the scrolling column. Dismissing clears doc, which removes the sheet.
    doc?.let { target ->
        KycDocSheet(target = target, session = session, onDismiss = { doc = null })
    }

    // The me check keeps the flow from opening before the account has loaded, even if a step was
    // requested.
    if (flowStep > 0 && me != null) {
        IdentityFlow(
            session = session,
            driver = mode == KycMode.Driver,
            start = flowStep,
            backFirst = flowBackFirst,
            onClose = { flowStep = 0; flowBackFirst = false },
        )
    }

    if (confirmErase) {
        ConfirmDialog(
            title = "Delete verification data?",
            body = "This permanently removes every document and your profile details from NepGo. You'll need to verify again to ride, rent, list cars or drive." +
                if (session.isDriver) " You'll also be taken offline." else "",
            confirm = "Delete everything",
            onDismiss = { confirmErase = false },
            onConfirm = {
                confirmErase = false
                erasing = true
                eraseError = null
                scope.launch {
                    // Success only leaves edit mode. A failure without a message falls back to a
                    // fixed text.
                    session.eraseKycData().onSuccess {
                        profileEdit = false
                    }.onFailure { eraseError = it.message ?: "Couldn't erase that." }
                    // Runs after either outcome, so the button's loading state always ends.
                    erasing = false
                }
            },
        )
    }
}
