/*
 * Shows one reminder as a single small line: its "time" field, two spaces, then its "title" field,
 * both read with textField, with 12dp horizontal and 6dp vertical padding.
 */
package com.evtetec.family.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

@Composable
internal fun ReminderText(reminder: JSONObject) {
    Text(
        reminder.textField("time") + "  " + reminder.textField("title"),
        modifier = Modifier.padding(12.dp, 6.dp),
        color = Color(0xFF715B32),
        fontSize = 12.sp,
    )
}
