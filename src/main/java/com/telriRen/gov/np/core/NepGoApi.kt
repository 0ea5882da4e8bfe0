/*
 * Wraps the backend's ride, driver-hire, car-rental and KYC endpoints under one path prefix and
 * turns each call into a typed Kotlin result. Most calls go through three inline helpers over
 * Api.rawJson: get decodes the reply, post encodes a body and decodes the reply, and send encodes
 * a body and drops the reply. A few calls (deletes, active, setPrimaryVehicle) call Api.rawJson
 * directly, and docFile uses Api.rawBytes. Request bodies and response models are serializable
 * classes nested here, and most response fields carry defaults so a reply that omits them still
 * decodes. Errors from Api reach the caller, except the 404 that driverMe turns into null.
 */
package com.telriRen.gov.np.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** NepGo (Bonga) rides, hire, rentals and KYC: the backend's /v1/bonga/... calls and their models. */
object NepGoApi {

    /**
     * Prefix joined in front of every endpoint path in this object, including the public image URL
     * built by avatarUrl.
     */
    private const val P = "/v1/bonga"
    /**
     * A getter, so each use reads Api.json again and every model here is encoded and decoded with
     * the same configuration as the rest of Api.
     */
    private val json get() = Api.json

    /**
     * Fetches the reply text with GET and decodes it as T. Inline with a reified T so the
     * serializer is picked at each call site; a reply that does not fit T throws from
     * decodeFromString.
     */
    private suspend inline fun <reified T> get(path: String): T =
        json.decodeFromString(Api.rawJson("GET", path))

    /**
     * Encodes body as JSON, POSTs it and decodes the reply text as T, so one call both sends a
     * request class and returns a response class.
     */
    private suspend inline fun <reified B, reified T> post(path: String, body: B): T =
        json.decodeFromString(Api.rawJson("POST", path, json.encodeToString(body)))

    /**
     * For calls whose reply is not needed: encodes the body, sends it with the given method (POST
     * or PUT here) and discards the reply text; failures still throw from Api.rawJson.
     */
    private suspend inline fun <reified B> send(method: String, path: String, body: B) {
        Api.rawJson(method, path, json.encodeToString(body))
    }

    /**
     * Every id, plate and request id spliced into a path below passes through this before it
     * becomes part of the URL.
     */
    private fun e(s: String) = Api.enc(s)

    // ---- Account and role ----

    /** My NepGo profile, documents and what each capability still needs. */
    suspend fun me(): Me = get("$P/me")

    /** Stores the role last used ("rider" or "driver"), read back as profile.last_role. */
    suspend fun setRole(role: String) = send("POST", "$P/me/role", RoleReq(role))

    /** Admin flag and the number of driver applications waiting for review. */
    suspend fun whoami(): Whoami = get("$P/whoami")

    /**
     * Same endpoint as submitProfile, but takes a ready ProfileReq and returns the profile the
     * server stored.
     */
    suspend fun updateProfile(req: ProfileReq): NgProfile = post("$P/me/profile", req)

    /** Saves the personal details form. [token] is the caller's session; requests carry Api.sessionToken. */
    suspend fun submitProfile(
        @Suppress("UNUSED_PARAMETER") token: String?, name: String, dob: String, address: String,
        idType: String, emergencyName: String, emergencyPhone: String,
    ): NgProfile = post("$P/me/profile", ProfileReq(name, dob, address, idType, emergencyName, emergencyPhone))

    // ---- KYC documents ----

    suspend fun uploadDoc(req: DocReq): KycDoc = post("$P/kyc/docs", req)

    /**
     * DELETE with no body; the reply text is discarded.
     */
    suspend fun deleteDoc(id: String) { Api.rawJson("DELETE", "$P/kyc/docs/${e(id)}") }

    /** The stored image of a document (authorised). */
    suspend fun docFile(id: String): ByteArray = Api.rawBytes("$P/kyc/docs/${e(id)}/file")

    /** Uploads a base64 JPEG (car photos) and returns its image id. */
    suspend fun uploadImage(base64: String): ImageRef = post("$P/images", ImageReq(base64))

    /** Public URL of an uploaded photo (driver and profile avatars); null when there is none. */
    fun avatarUrl(photoId: String?): String? =
        photoId?.takeIf { it.isNotBlank() }?.let { "${Api.baseUrl()}$P/images/${e(it)}" }

    // ---- Rider trips ----

    /** Hails a ride or a driver hire, now or scheduled. */
    suspend fun request(req: TripRequest): TripView = post("$P/hail", req)

    /** The fare estimate, drivers nearby and their ETA for a request before it is sent. */
    suspend fun quote(req: TripRequest): Quote = post("$P/quote", req)

    /** My live (or just-ended) trip, rider or driver side; null when there is none. */
    suspend fun active(): TripView? {
        // Trimmed so a reply of only whitespace counts as empty.
        val text = Api.rawJson("GET", "$P/active").trim()
        // An empty body or the JSON literal null means no trip; these are tested before decoding
        // because decoding them as a non-null TripView would fail.
        return if (text.isEmpty() || text == "null") null else json.decodeFromString<TripView>(text)
    }

    /**
     * Reads one trip by id, whichever side the caller is on, with the same TripView model as
     * active.
     */
    suspend fun trip(id: String): TripView = get("$P/trip/${e(id)}")

    /**
     * The body uses Api.BongaCancelRequest; a null reason is passed through as given, and the
     * reply is discarded.
     */
    suspend fun cancel(id: String, reason: String?) =
        send("POST", "$P/trips/${e(id)}/cancel", Api.BongaCancelRequest(reason))

    /** The rider picks one driver's offer. */
    suspend fun pick(tripId: String, driverUserId: String): TripView =
        post("$P/trips/${e(tripId)}/accept", Api.BongaAcceptRequest(driverUserId))

    /**
     * Stars and comment are sent as given; no range check on stars happens here.
     */
    suspend fun rate(tripId: String, stars: Int, comment: String?) =
        send("POST", "$P/trips/${e(tripId)}/rate", RateReq(stars, comment))

    // ---- Driver ----

    suspend fun driverMe(): DriverMe? = try {
        // The type argument is spelled out because the result flows through try into a nullable
        // return type.
        get<DriverMe>("$P/drivers/me")
    } catch (t: Api.ServerError) {
        // No driver record yet.
        if (t.code == 404) null else throw t
    }

    /**
     * The vehicle is nested under "vehicle" in the body, with the licence number and service list
     * beside it.
     */
    suspend fun driverApply(licenceNumber: String, vehicle: VehicleReq, services: List<String>) =
        send("POST", "$P/drivers/apply", ApplyReq(licenceNumber, vehicle, services))

    /**
     * The same call turns online status on or off; lat and lng may be null, and online in the
     * reply defaults to false when the key is missing.
     */
    suspend fun driverOnline(on: Boolean, services: List<String>, lat: Double?, lng: Double?): OnlineResp =
        post("$P/drivers/me/online", OnlineReq(on, services, lat, lng))

    /**
     * Adds a vehicle to the driver's record; the reply is discarded.
     */
    suspend fun addVehicle(req: VehicleReq) = send("POST", "$P/drivers/me/vehicles", req)

    /**
     * The plate is the vehicle's key in the path.
     */
    suspend fun removeVehicle(plate: String) { Api.rawJson("DELETE", "$P/drivers/me/vehicles/${e(plate)}") }

    /**
     * POST without a body; the plate in the path is the only input.
     */
    suspend fun setPrimaryVehicle(plate: String) { Api.rawJson("POST", "$P/drivers/me/vehicles/${e(plate)}/primary") }

    /** Open requests near me that I can offer to take (online, approved drivers). */
    suspend fun board(): List<BoardRequest> = get("$P/drivers/board")

    /** Sends my live position while online or on a trip. */
    suspend fun driverLocation(lat: Double, lng: Double, heading: Double?) =
        send("POST", "$P/drivers/me/location", LocationReq(lat, lng, heading))

    /** My trips as rider and driver, newest first (history, bookings and earnings). */
    suspend fun history(): List<HistoryRow> = get("$P/trips/me")

    /** Offers to take an open request, arriving in [etaSec] seconds. */
    suspend fun offer(requestId: String, etaSec: Long): OfferResp =
        post("$P/trips/${e(requestId)}/offer", OfferReq(etaSec))

    /** Moves my trip on (at_pickup, en_route_drop, completed with the final fare). */
    suspend fun progress(tripId: String, status: String, fare: Double?): TripView =
        post("$P/trips/${e(tripId)}/progress", ProgressReq(status, fare))

    // ---- Rentals ----

    suspend fun myCars(): List<Car> = get("$P/cars/mine")

    /**
     * Returns the created car, including the id later calls such as updateCar and setCarStatus
     * take.
     */
    suspend fun createCar(req: CarReq): Car = post("$P/cars", req)

    /**
     * PUT replaces the listing with the full CarReq; the reply is discarded.
     */
    suspend fun updateCar(id: String, req: CarReq) = send("PUT", "$P/cars/${e(id)}", req)

    /** Pauses ("paused") or re-lists ("active") one of my cars. */
    suspend fun setCarStatus(id: String, status: String): Car = post("$P/cars/${e(id)}/status", StatusReq(status))

    /**
     * DELETE with no body; the reply text is discarded.
     */
    suspend fun deleteCar(id: String) { Api.rawJson("DELETE", "$P/cars/${e(id)}") }

    /** Other owners' listed cars, nearest first when [lat] and [lng] are known. */
    suspend fun rentals(lat: Double?, lng: Double?): List<Car> = get("$P/cars" + if (lat != null && lng != null) "?lat=$lat&lng=$lng" else "")

    /** Books a car by the day, with or without its driver, delivered to [RentalReq.lat]/[RentalReq.lng] or picked up. */
    suspend fun bookCar(req: RentalReq) = send("POST", "$P/rentals", req)

    // ---- Request bodies ----

    @Serializable data class RoleReq(val role: String)
    /**
     * Body of setCarStatus.
     */
    @Serializable data class StatusReq(val status: String)
    /**
     * comment defaults to null when no text is given.
     */
    @Serializable data class RateReq(val stars: Int, val comment: String? = null)
    /**
     * Property names here are the wire names, so no SerialName is needed.
     */
    @Serializable data class OfferReq(val eta_seconds: Long)
    /**
     * final_fare_npr carries the fare passed to progress and stays null when none is given.
     */
    @Serializable data class ProgressReq(val status: String, val final_fare_npr: Double? = null)
    /**
     * lat and lng are nullable, so a driver can go online or offline without a position.
     */
    @Serializable data class OnlineReq(val online: Boolean, val services: List<String>, val lat: Double?, val lng: Double?)
    /**
     * heading_deg is optional; the position alone is enough.
     */
    @Serializable data class LocationReq(val lat: Double, val lng: Double, val heading_deg: Double?)
    /**
     * photo holds the base64 JPEG text passed to uploadImage.
     */
    @Serializable data class ImageReq(val photo: String)
    /**
     * Used by bookCar; lat and lng are nullable so a booking need not give a delivery point.
     */
    @Serializable data class RentalReq(val car_id: String, val with_driver: Boolean, val deliver: Boolean, val lat: Double?, val lng: Double?, val days: Int)
    /**
     * Nests a full VehicleReq under vehicle.
     */
    @Serializable data class ApplyReq(val licence_number: String, val vehicle: VehicleReq, val services: List<String>)

    /**
     * Kotlin names are camelCase and SerialName maps each to the snake_case wire key. Drop fields
     * and hours are nullable, and paymentMethod, allowChoose and scheduledAt have defaults. The
     * same class feeds both quote and request.
     */
    @Serializable
    data class TripRequest(
        @SerialName("pickup_lat") val pickupLat: Double,
        @SerialName("pickup_lng") val pickupLng: Double,
        @SerialName("pickup_label") val pickupLabel: String?,
        @SerialName("drop_lat") val dropLat: Double?,
        @SerialName("drop_lng") val dropLng: Double?,
        @SerialName("drop_label") val dropLabel: String?,
        val kind: String,
        @SerialName("vehicle_class") val vehicleClass: String,
        val hours: Double? = null,
        @SerialName("rider_notes") val riderNotes: String? = null,
        @SerialName("payment_method") val paymentMethod: String = "cash",
        @SerialName("allow_choose") val allowChoose: Boolean = false,
        @SerialName("scheduled_at_ms") val scheduledAt: Long? = null,
    )

    /**
     * Only plate and cls are required; every other detail may be left null.
     */
    @Serializable
    data class VehicleReq(
        val plate: String,
        val cls: String,
        val make: String? = null,
        val model: String? = null,
        val year: Int? = null,
        val colour: String? = null,
        val seats: Int? = null,
        val fuel: String? = null,
        val transmission: String? = null,
    )

    /**
     * kind and photo are required; the vehicle number, car id, document number and expiry are
     * optional.
     */
    @Serializable
    data class DocReq(
        val kind: String,
        @SerialName("vehicle_number") val vehicleNumber: String? = null,
        @SerialName("car_id") val carId: String? = null,
        @SerialName("document_number") val documentNumber: String? = null,
        @SerialName("expiry_date") val expiryDate: String? = null,
        val photo: String,
    )

    /**
     * All fields are optional. submitProfile fills them by position, so changing their order would
     * shift values into the wrong keys.
     */
    @Serializable
    data class ProfileReq(
        val legal_name: String? = null,
        val dob: String? = null,
        val address: String? = null,
        val id_type: String? = null,
        val emergency_name: String? = null,
        val emergency_phone: String? = null,
    )

    /**
     * title, cls and price_per_day are required; the delivery fields, location and photos are
     * optional.
     */
    @Serializable
    data class CarReq(
        val title: String,
        val cls: String,
        val seats: Int? = null,
        val transmission: String? = null,
        val fuel: String? = null,
        val price_per_day: Double,
        val driver_per_day: Double? = null,
        val delivers: Boolean = false,
        val delivery_radius_km: Double? = null,
        val delivery_per_km: Double? = null,
        val area_label: String? = null,
        val city: String? = null,
        val lat: Double? = null,
        val lng: Double? = null,
        val photos: List<String> = emptyList(),
    )

    // ---- Responses ----

    @Serializable data class Whoami(val is_admin: Boolean = false, val pending_drivers: Int = 0)
    /**
     * Returned by uploadImage; the id is what avatarUrl and CarReq.photos take.
     */
    @Serializable data class ImageRef(val id: String)
    /**
     * Reply of driverOnline.
     */
    @Serializable data class OnlineResp(val online: Boolean = false)
    /**
     * accepted defaults to false when the reply omits it.
     */
    @Serializable data class OfferResp(val accepted: Boolean = false)

    /**
     * Every field is nullable, so TripView and BoardRequest can default a missing pickup or drop
     * to an empty Place.
     */
    @Serializable data class Place(val lat: Double? = null, val lng: Double? = null, val label: String? = null)

    /**
     * lat and lng are required; heading is optional.
     */
    @Serializable data class GeoPoint(val lat: Double, val lng: Double, val heading: Double? = null)

    /** A trip's rider, its driver, or a driver offering to take it. */
    @Serializable
    data class Person(
        val user_id: String,
        val name: String? = null,
        val avatar_photo_id: String? = null,
        val rating: Double? = null,
        val trips: Int? = null,
        val phone: String? = null,
        val eta_seconds: Long? = null,
        val location: GeoPoint? = null,
        val vehicle: Vehicle? = null,
    )

    /**
     * Only id and status are required; all other fields default, so a sparse reply still decodes.
     * There are three fare fields (fare, fare_estimate_npr and final_fare_npr), and offers
     * defaults to an empty list.
     */
    @Serializable
    data class TripView(
        val id: String,
        val kind: String = "ride",
        val role: String = "rider",
        val status: String,
        val vehicle_class: String = "",
        val class_label: String = "",
        val hours: Double? = null,
        val pay_method: String = "cash",
        val pickup: Place = Place(),
        val drop: Place = Place(),
        val rider: Person? = null,
        val driver: Person? = null,
        val fare: Double? = null,
        val fare_estimate_npr: Double? = null,
        val final_fare_npr: Double? = null,
        val distance_km: Double? = null,
        val expires_at_ms: Long? = null,
        val hailed_at_ms: Long = 0L,
        val accepted_at_ms: Long? = null,
        val arrived_at_ms: Long? = null,
        val started_at_ms: Long? = null,
        val ended_at_ms: Long? = null,
        val scheduled_for_ms: Long? = null,
        val auto_accept: Boolean = true,
        val offers: List<Person> = emptyList(),
        val drivers_notified: Int? = null,
        val note: String? = null,
        val ended_reason: String? = null,
        val cancel_reason: String? = null,
    ) {
        /** Booked for later and not yet dispatched. */
        val isScheduled: Boolean get() = status == "scheduled"
        /** Hailed, waiting for a driver. */
        val isSearching: Boolean get() = status == "requested"
        /** Not yet ended: searching or under way. */
        val isLive: Boolean get() = status in LIVE
    }

    /**
     * Statuses isLive accepts. "scheduled" is not among them, so a scheduled trip is not live, and
     * so are "completed" and any status not listed.
     */
    private val LIVE = setOf("requested", "accepted", "at_pickup", "en_route_drop")

    /**
     * A flat row for lists: pickup and drop are plain labels rather than Places, and every field
     * but id has a default.
     */
    @Serializable
    data class HistoryRow(
        val id: String,
        val role: String = "rider",
        val kind: String = "ride",
        val status: String = "",
        val vehicle_class: String = "",
        val class_label: String = "",
        val hours: Double? = null,
        val pickup_label: String? = null,
        val drop_label: String? = null,
        val fare_npr: Double? = null,
        val scheduled_for_ms: Long? = null,
        val created_at_ms: Long? = null,
    ) {
        // Same test as TripView.isScheduled.
        val isScheduled: Boolean get() = status == "scheduled"
    }

    /**
     * state defaults to "missing" when the reply leaves it out.
     */
    @Serializable data class Need(val kind: String, val ref: String = "", val state: String = "missing", val label: String = "")

    /**
     * Every field is nullable, so an empty reply decodes to an all-null profile.
     */
    @Serializable
    data class NgProfile(
        val legal_name: String? = null,
        val dob: String? = null,
        val address: String? = null,
        val id_type: String? = null,
        val emergency_name: String? = null,
        val emergency_phone: String? = null,
        val role: String? = null,
        val last_role: String? = null,
    )

    /**
     * status defaults to "pending" when absent.
     */
    @Serializable
    data class KycDoc(
        val id: String,
        val kind: String,
        val ref: String = "",
        val status: String = "pending",
        val expires_on: String? = null,
        val number_last4: String? = null,
        val uploaded_at_ms: Long? = null,
        val reject_reason: String? = null,
    )

    /**
     * ready defaults to false and both lists default to empty, so a missing rider block reads as
     * not ready with nothing listed.
     */
    @Serializable data class RiderNeeds(val ready: Boolean = false, val missing: List<Need> = emptyList(), val rent_missing: List<Need> = emptyList())
    /**
     * An empty missing list is the default.
     */
    @Serializable data class OwnerNeeds(val missing: List<Need> = emptyList())
    /**
     * status and primary_vehicle may be null.
     */
    @Serializable
    data class DriverApp(
        val ready: Boolean = false,
        val status: String? = null,
        val missing: List<Need> = emptyList(),
        val primary_vehicle: String? = null,
    )

    /**
     * Every block has a default, and driver is null when the reply has no driver section.
     * encryption_ready defaults to true when absent.
     */
    @Serializable
    data class Me(
        val profile: NgProfile = NgProfile(),
        val docs: List<KycDoc> = emptyList(),
        val rider: RiderNeeds = RiderNeeds(),
        val owner: OwnerNeeds = OwnerNeeds(),
        val driver: DriverApp? = null,
        val encryption_ready: Boolean = true,
    )

    /**
     * Only plate is required; cls is nullable here, unlike VehicleReq.
     */
    @Serializable
    data class Vehicle(
        val plate: String,
        val cls: String? = null,
        val make: String? = null,
        val model: String? = null,
        val year: Int? = null,
        val colour: String? = null,
        val seats: Int? = null,
        val fuel: String? = null,
        val transmission: String? = null,
    )

    /**
     * Decoded by driverMe; online defaults to false and the lists default to empty.
     */
    @Serializable
    data class DriverMe(
        val status: String? = null,
        val online: Boolean = false,
        val services: List<String> = emptyList(),
        val primary_vehicle: String? = null,
        val vehicles: List<Vehicle> = emptyList(),
    )

    /** An open request on the driver's board. */
    @Serializable
    data class BoardRequest(
        val id: String,
        val kind: String = "ride",
        val pickup: Place = Place(),
        val drop: Place = Place(),
        val distance_km: Double? = null,
        val fare_estimate_npr: Double? = null,
        val eta_min: Int = 1,
    )

    /**
     * Every component defaults to 0.0, so a missing key reads as zero.
     */
    @Serializable
    data class Breakdown(
        val base: Double = 0.0,
        val per_km: Double = 0.0,
        val minimum: Double = 0.0,
        val callout: Double = 0.0,
        val per_hour: Double = 0.0,
        val night_pct: Double = 0.0,
    )

    /**
     * One vehicle class's price in a Quote; breakdown may be null.
     */
    @Serializable data class QuoteOption(val cls: String = "", val label: String = "", val fare_npr: Double = 0.0, val breakdown: Breakdown? = null)

    /**
     * fare_npr and eta_min may be null; surge defaults to 1.0, and options defaults to an empty
     * list.
     */
    @Serializable
    data class Quote(
        val fare_npr: Double? = null,
        val surge: Double = 1.0,
        val night: Boolean = false,
        val distance_km: Double? = null,
        val drivers_nearby: Int = 0,
        val eta_min: Int? = null,
        val breakdown: Breakdown? = null,
        val options: List<QuoteOption> = emptyList(),
    )

    /**
     * Shared by myCars, rentals, createCar and setCarStatus; only id is required, and status
     * defaults to "active".
     */
    @Serializable
    data class Car(
        val id: String,
        val title: String = "",
        val cls: String = "",
        val seats: Int? = null,
        val transmission: String? = null,
        val fuel: String? = null,
        val price_per_day: Double = 0.0,
        val driver_per_day: Double? = null,
        val delivers: Boolean = false,
        val delivery_radius_km: Double? = null,
        val delivery_per_km: Double? = null,
        val area_label: String? = null,
        val city: String? = null,
        val photos: List<String> = emptyList(),
        val rating: Double? = null,
        val rentals_completed: Int = 0,
        val status: String = "active",
        val verified: Boolean? = null,
    )
}
