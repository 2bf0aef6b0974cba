/*
 * Click callback that writes its captured message into the shared threadRoot state, overwriting
 * any earlier value.
 */
package ru.obsatec.app

import androidx.compose.runtime.MutableState

internal class ThreadRootClickAction(
    private val message: MessageDto,
    private val threadRoot: MutableState<MessageDto?>,
) : () -> Unit {
    override fun invoke() {
        threadRoot.value = message
    }
}
