package com.telriRen.gov.np.ui.screens.nepgo

// Actions that can be gated, each with the verb used to describe it.
enum class GateAction(val verb: String) {
    /**
     * Each verb is a lowercase phrase without a full stop.
     */
    Ride("request a ride"), Hire("hire a driver"), RentWithDriver("book a car with a driver"),
    RentSelfDrive("book a car and drive it yourself"), ListCar("show your car to renters"),
    GoOnline("go online and take requests"),
}
