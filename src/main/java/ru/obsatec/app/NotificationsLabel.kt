/*
 * Returns a row-scoped label that reads the notifications flag when it composes and shows the
 * enabled or disabled wording in IosBlue.
 */
package ru.obsatec.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal fun NotificationsLabel(
    notifications: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    Text(
        text = if (notifications.value) {
            "Уведомления включены"
        } else {
            "Уведомления выключены"
        },
        color = IosBlue
    )
}
