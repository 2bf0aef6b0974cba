/*
 * Renders five outlined text fields for editing a profile, in the order name, job title, team,
 * phone and location. Each field reads from and writes back to a MutableState that the caller
 * owns, so the caller gets whatever the user typed, with no validation or trimming. All five
 * fields share the same width, padding and obsatecTextFieldColors, so they line up as one form.
 */
package ru.obsatec.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Being a ColumnScope extension, it can only be called inside a Column, which stacks the fields
 * vertically in call order.
 */
@Composable
internal fun ColumnScope.ProfileDialogFieldsContent(
    name: MutableState<String>,
    jobTitle: MutableState<String>,
    department: MutableState<String>,
    phone: MutableState<String>,
    location: MutableState<String>
) {
    // Every keystroke is written straight into the state, and the field shows the new text only
    // after that write causes recomposition.
    OutlinedTextField(
        value = name.value,
        onValueChange = { name.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 8.dp),
        label = {
            Text("Имя")
        },
        colors = obsatecTextFieldColors()
    )
    OutlinedTextField(
        value = jobTitle.value,
        onValueChange = { jobTitle.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 8.dp),
        label = {
            Text("Должность")
        },
        colors = obsatecTextFieldColors()
    )
    OutlinedTextField(
        value = department.value,
        onValueChange = { department.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 8.dp),
        label = {
            Text("Команда")
        },
        colors = obsatecTextFieldColors()
    )
    // Any text is accepted here, so non-digit input reaches the caller's phone state unchanged.
    OutlinedTextField(
        value = phone.value,
        onValueChange = { phone.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 8.dp),
        label = {
            Text("Телефон")
        },
        colors = obsatecTextFieldColors()
    )
    // One free-text value covers both a city and a wider location.
    OutlinedTextField(
        value = location.value,
        onValueChange = { location.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 8.dp),
        label = {
            Text("Город / Локация")
        },
        colors = obsatecTextFieldColors()
    )
}
