/*
 * Adds a status text field and a full-width button that toggles notifications, both bound to
 * MutableStates the caller owns. The button's label comes from ProfileDialogNotificationLabel and
 * reads the same notifications state, so it recomposes whenever a click flips the flag.
 */
package ru.obsatec.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.ProfileDialogStatusContent(
    statusText: MutableState<String>,
    notifications: MutableState<Boolean>
) {
    OutlinedTextField(
        value = statusText.value,
        onValueChange = { statusText.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        label = {
            Text("Статус")
        },
        colors = obsatecTextFieldColors()
    )
    // Each click inverts the flag, so true becomes false, and a second click restores the original
    // value.
    TextButton(onClick = { notifications.value = !(notifications.value) }, modifier = Modifier.fillMaxWidth()) {
            ProfileDialogNotificationLabel(
                notifications
            )
    }
}
