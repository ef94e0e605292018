/*
 * Shows a prompt asking the user to let family see their location once, and hands the tap on its
 * button to sendLocation. The class only stores the context, permission launcher, coroutine scope,
 * API and shared Compose state it is given, then forwards all of them on click, so any changes
 * made through those MutableState values show up wherever they are read.
 */
package com.evtetec.family.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtetec.family.data.FamilyApi
import com.evtetec.family.ui.theme.Ink
import com.evtetec.family.ui.theme.Muted
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * requestId is a plain nullable value fixed at construction, while pendingLocationId is a
 * MutableState; both are passed through unchanged.
 */
internal class FamilyChatLocationConsentContent(
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val api: FamilyApi,
    private val requestId: Long?,
    private val pendingLocationId: MutableState<Long?>,
    private val error: MutableState<String>,
    private val notice: MutableState<String>,
    private val state: MutableState<JSONObject?>,
    private val loading: MutableState<Boolean>,
) {
    /**
     * Declared as an extension on ColumnScope, so it can only be called inside a Column's content.
     */
    @Composable
    fun ColumnScope.Prompt() {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives this text column the width left after the button, so the button
            // keeps its natural size.
            Column(modifier = Modifier.weight(1f)) {
                // The heading says family wants to confirm your location; the smaller line says
                // that allowing it lets them see your location this time.
                Text("家人想确认您的位置", fontWeight = FontWeight.SemiBold, color = Ink)
                Text("允许后，家人会看到您这次的位置", color = Muted, fontSize = 12.sp)
            }
            // Arguments are passed by position, so their order must match sendLocation's
            // parameters: pendingLocationId comes before api, and requestId comes last.
            Button(onClick = {
                sendLocation(
                    context,
                    permissionLauncher,
                    scope,
                    pendingLocationId,
                    api,
                    error,
                    notice,
                    state,
                    loading,
                    requestId,
                )
            }) { Text("允许") }
        }
    }
}
