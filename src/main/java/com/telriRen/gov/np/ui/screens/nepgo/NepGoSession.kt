package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import com.telriRen.gov.np.core.NepGoApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Compose state for one user's session; UI reading these properties recomposes when they change.
 */
class NepGoSession(val userId: String) {

    var me by mutableStateOf<NepGoApi.Me?>(null)
    var meErr by mutableStateOf<String?>(null)
    var meLoading by mutableStateOf(false)

    var role by mutableStateOf<String?>(null)
    var riderTab by mutableStateOf("ride")
    var driverTab by mutableStateOf("home")

    var gate by mutableStateOf<GatePrompt?>(null)
    var cars by mutableStateOf<List<NepGoApi.Car>?>(null)
    var carsErr by mutableStateOf<String?>(null)
    var kycVersion by mutableIntStateOf(0)
    /** Identity wizard step to open next (1..3), or null. Set by [openIdentity]. */
    var identityStep by mutableStateOf<Int?>(null)

    // Ids of images that couldn't be shown, mapped to a reason (a load failure or an
    // undecodable file).
    val thumbErr = mutableStateMapOf<String, String>()

    // Decoded bitmaps for the authed images, keyed by id. Kept until [forgetThumbs].
    val thumbs = mutableStateMapOf<String, ImageBitmap>()

    val isDriver get() = role == "driver"

    suspend fun refreshMe(): NepGoApi.Me? {
        meLoading = true
        // On failure the previous profile stays in me and is returned, with meErr set; meLoading
        // is reset either way. A cancellation (the screen's load timing out) is passed on.
        return try {
            NepGoApi.me().also { me = it; meErr = null }
        } catch (e: CancellationException) { throw e } catch (e: Throwable) { meErr = errText(e); me }
        finally { meLoading = false }
    }

    suspend fun refreshCars() {
        try { cars = NepGoApi.myCars(); carsErr = null }
        catch (e: CancellationException) { throw e } catch (e: Throwable) { carsErr = errText(e) }
    }

    fun docFor(kind: String, ref: String = ""): NepGoApi.KycDoc? =
        me?.docs?.firstOrNull { it.kind == kind && it.ref == ref }

    // Documents still missing for [action]; null when there is no profile.
    fun needs(action: GateAction, m: NepGoApi.Me? = me): List<NepGoApi.Need>? = if (m == null) null else when (action) {
        GateAction.Ride,
        GateAction.Hire -> m.rider.missing
        GateAction.RentWithDriver ->
            m.rider.rent_missing.filter { !it.kind.startsWith("licence_") }
        GateAction.RentSelfDrive -> m.rider.rent_missing
        GateAction.ListCar -> m.owner.missing
        // Without a driver profile nothing is listed as missing.
        GateAction.GoOnline -> m.driver?.missing ?: emptyList()
    }

    // Shows the gate when documents are missing for [action]; otherwise runs [proceed].
    fun guard(action: GateAction, onContinue: (() -> Unit)? = null, proceed: () -> Unit) {
        val n = needs(action)
        // A null result (no profile loaded) also runs proceed, so the gate only shows for a
        // non-empty list.
        if (!n.isNullOrEmpty()) gate = GatePrompt(action, n, onContinue)
        else proceed()
    }

    suspend fun precondition(action: GateAction) {
        val fresh = refreshMe()
        // Unlike guard, this always sets the gate from the freshly fetched profile, even with an
        // empty list.
        gate = GatePrompt(action, needs(action, fresh) ?: emptyList())
    }

    fun openKyc() { gate = null; if (isDriver) driverTab = "docs" else riderTab = "account" }

    // Open the identity wizard at [step], clamped to 1..3, via the KYC tab.
    fun openIdentity(step: Int) {
        identityStep = step.coerceIn(1, 3)
        openKyc()
    }

    // Ids whose image load is in progress.
    private val inflight = mutableSetOf<String>()

    // Fetch the document image [id] and decode a thumbnail off the main thread; at most
    // one load per id runs at a time, and an already decoded id is skipped.
    suspend fun loadThumb(id: String) {
        // add returns false while a load for id is running, so a second caller returns at once.
        if (thumbs.containsKey(id) || !inflight.add(id)) return
        thumbErr.remove(id)
        try {
            val bytes = NepGoApi.docFile(id)
            val img = withContext(Dispatchers.Default) { KycImage.thumbnail(bytes, 720) }
            if (img != null) {
                thumbs[id] = img
                thumbErr.remove(id)
            } else {
                thumbErr[id] = "This photo can't be shown."
            }
        } catch (e: Throwable) {
            thumbErr[id] = errText(e)
        } finally {
            // Cleared on every outcome, so a failed id can be loaded again.
            inflight.remove(id)
        }
    }

    // Drop every cached authed image.
    fun forgetThumbs() { thumbs.clear(); thumbErr.clear() }

    /** The signed-in session's token (requests carry it themselves). */
    fun tokenString(): String? = com.telriRen.gov.np.core.Api.sessionToken

    /** Saves the legal name and reloads the profile; failures reach the caller. */
    suspend fun saveLegalName(name: String) {
        NepGoApi.updateProfile(NepGoApi.ProfileReq(legal_name = name))
        refreshMe()
    }

    /** Deletes every document on file and clears the personal details, then reloads. */
    suspend fun eraseKycData(): Result<Unit> = runCatching {
        me?.docs.orEmpty().forEach { NepGoApi.deleteDoc(it.id) }
        NepGoApi.updateProfile(NepGoApi.ProfileReq("", "", "", "", "", ""))
        forgetThumbs()
        refreshMe()
        kycVersion++
    }
}
