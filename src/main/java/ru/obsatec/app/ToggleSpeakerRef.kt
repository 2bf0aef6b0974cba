/*
 * Zero-argument callback that forwards each call to the controller's toggleConferenceSpeaker.
 */
package ru.obsatec.app

internal class ToggleSpeakerRef(private val controller: ObsatecController) : () -> Unit {
    override fun invoke() = controller.toggleConferenceSpeaker()
}
