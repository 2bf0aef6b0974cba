/*
 * Zero-argument callback that forwards each call to the controller's cancelReply.
 */
package ru.obsatec.app

internal class CancelReplyRef(private val controller: ObsatecController) : () -> Unit {
    override fun invoke() = controller.cancelReply()
}
