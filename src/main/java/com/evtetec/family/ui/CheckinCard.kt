/*
 * Renders the card for an active check-in: a header line, the prompt text from `checkin`, and a row
 * of three quick-reply buttons. Each button calls familyChatSend with the same caller-owned state
 * holders, differing only in a fixed reply message and a status code ("fine", "unwell" or "help").
 * Reading sending.value for each button's enabled flag makes the row recompose and lock or unlock
 * whenever that state changes.
 */
package com.evtetec.family.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.evtetec.family.data.FamilyApi
import com.evtetec.family.data.FamilyPrefs
import com.evtetec.family.ui.theme.Clay
import com.evtetec.family.ui.theme.Ink

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

@Composable
internal fun CheckinCard(
    missed: Boolean,
    robotName: String,
    checkin: JSONObject,
    prefs: FamilyPrefs,
    scope: CoroutineScope,
    api: FamilyApi,
    online: MutableState<Boolean>,
    pendingCount: MutableState<Int>,
    input: MutableState<String>,
    notice: MutableState<String>,
    sending: MutableState<Boolean>,
    error: MutableState<String>,
    state: MutableState<JSONObject?>,
) {
    Column(Modifier.padding(16.dp)) {
        // When `missed` is true the header switches to a fixed notice in `Clay`; otherwise it
        // shows a line that names robotName.
        Text(if (missed) "孩子已经收到提醒" else "${robotName}在等您回一声", color = if (missed) Clay else Color(0xFF715B32), fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        // The prompt body is read from the "prompt" field of `checkin` via textField.
        Text(checkin.textField("prompt"), color = Ink, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The argument order is fixed: the message text comes before the status code, and the
            // state holders follow in the order familyChatSend takes them.
            Button(onClick = { familyChatSend(scope, api, sending, error, state, "我挺好，你放心。", "fine", online, prefs, pendingCount, input, notice) }, enabled = !sending.value) { Text("还好") }
            OutlinedButton(onClick = { familyChatSend(scope, api, sending, error, state, "我有点不舒服。", "unwell", online, prefs, pendingCount, input, notice) }, enabled = !sending.value) { Text("需要关心") }
            Button(onClick = { familyChatSend(scope, api, sending, error, state, "我需要帮助，请联系我的家人。", "help", online, prefs, pendingCount, input, notice) }, enabled = !sending.value) { Text("紧急") }
        }
    }
}
