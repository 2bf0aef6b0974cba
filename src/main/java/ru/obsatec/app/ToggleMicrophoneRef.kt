/*
 * Zero-argument callback that forwards each call to the controller's toggleConferenceMicrophone.
 */
package ru.obsatec.app

internal class ToggleMicrophoneRef(private val controller: ObsatecController) : () -> Unit {
    override fun invoke() = controller.toggleConferenceMicrophone()
}
