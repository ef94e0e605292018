/*
 * Renders a status strip from three shared state holders. It picks a message from the online flag
 * and the queued count, tints the text by connectivity, and, while online with queued messages,
 * shows a button that increments retryTick. Reading the states inside the composable makes any
 * change to them recompose the row.
 */
package com.evtetec.family.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun OfflineStatusRow(
    online: MutableState<Boolean>,
    pendingCount: MutableState<Int>,
    retryTick: MutableState<Int>
) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Order matters: offline with a queue is checked before plain offline, so online=false
        // with pendingCount=3 shows the count, while online with zero pending yields an empty
        // string.
        val text = when {
            !online.value && pendingCount.value > 0 -> "当前离线，AI 暂不可用；${pendingCount.value} 条消息会在联网后自动发送"
            !online.value -> "当前离线，AI 暂不可用；消息会先保存在本机"
            pendingCount.value > 0 -> "正在联网补发 ${pendingCount.value} 条消息，AI 会自动回复"
            else -> ""
        }
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = if (online.value) Color(0xFF715B32) else Color(0xFF8A4A35),
            fontSize = 11.sp
        )
        // Manual resend is only offered once back online with messages still queued
        if (online.value && pendingCount.value > 0) {
            // Incrementing gives each tap a new value, so code reading retryTick can see every
            // press, including repeated ones.
            TextButton(onClick = { retryTick.value = retryTick.value + 1 }) {
                Text("立即补发")
            }
        }
    }
}
