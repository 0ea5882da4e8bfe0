/*
 * Declares four private phases, usable only within this file.
 */
package com.telriRen.gov.np.ui.components

private enum class Phase { Idle, Recording, Preview, Sending }
