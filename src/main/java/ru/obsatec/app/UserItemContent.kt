/*
 * Renders the user row at a lazy list index; tapping it asks the controller to start a direct chat
 * with that user.
 */
package ru.obsatec.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class UserItemContent(
    private val items: List<Any>,
    private val controller: ObsatecController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val user = items[index] as UserDto
        UserListItem(user, { controller.startDirectChat(user.id) })
    }
}
