/*
 * Click callback that stores its captured message in the shared selectedMessage state, replacing
 * any earlier selection.
 */
package ru.obsatec.app

import androidx.compose.runtime.MutableState

internal class SelectMessageClickAction(
    private val message: MessageDto,
    private val selectedMessage: MutableState<MessageDto?>,
) : () -> Unit {
    override fun invoke() {
        selectedMessage.value = message
    }
}
