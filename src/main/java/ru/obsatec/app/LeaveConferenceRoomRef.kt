/*
 * Zero-argument callback that forwards each call to the controller's leaveConferenceRoom.
 */
package ru.obsatec.app

internal class LeaveConferenceRoomRef(private val controller: ObsatecController) : () -> Unit {
    override fun invoke() = controller.leaveConferenceRoom()
}
