/*
 * Fixed prompts for face capture, each carrying the sentence shown to the user.
 */
package com.telriRen.gov.np.ui.screens.nepgo

enum class FaceHint(val text: String) {
    Starting("Starting the camera"),
    NoFace("Place your face inside the circle"),
    Many("Only one face in the circle, please"),
    Off("Move your face to the middle of the circle"),
    Far("Move closer"),
    Near("Move back a little"),
    Hold("Hold still"),
    /**
     * Same as Hold, plus the cue to take the photo.
     */
    Ready("Hold still and take the photo"),
}
