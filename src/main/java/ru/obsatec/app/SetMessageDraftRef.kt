/*
 * Text callback that passes each new string to the controller's setMessageDraft.
 */
package ru.obsatec.app

internal class SetMessageDraftRef(private val controller: ObsatecController) : (String) -> Unit {
    override fun invoke(value: String) = controller.setMessageDraft(value)
}
