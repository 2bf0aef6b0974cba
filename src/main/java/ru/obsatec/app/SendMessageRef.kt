/*
 * Zero-argument callback that forwards each call to the controller's sendMessage.
 */
package ru.obsatec.app

internal class SendMessageRef(private val controller: ObsatecController) : () -> Unit {
    override fun invoke() = controller.sendMessage()
}
