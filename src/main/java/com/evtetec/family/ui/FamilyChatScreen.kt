/*
 * Shows the elder's chat screen: it loads a state object from FamilyApi, draws the robot name,
 * reminders, check-in card, location request and messages from it, and posts typed messages and
 * locations back. FamilyChatScreen creates every MutableState and hands the same objects to the
 * top-level send functions, whose coroutines write them so the screen recomposes. Any accepted
 * request replaces the whole state with the server's answer. A message that cannot reach the
 * server is queued in FamilyPrefs, and sendPending drains that queue in order after each
 * successful load or send. The `sending` flag keeps a user send and a queue drain from running at
 * once.
 */
package com.evtetec.family.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.evtetec.family.data.ApiResult
import com.evtetec.family.data.FamilyApi
import com.evtetec.family.data.FamilyPrefs
import com.evtetec.family.ui.theme.Clay
import com.evtetec.family.ui.theme.Cream
import com.evtetec.family.ui.theme.Ink
import com.evtetec.family.ui.theme.Muted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The text of a field, empty when it is missing or null. */
internal fun JSONObject.textField(name: String): String = if (isNull(name)) "" else optString(name)

/** FamilyApi answers a request that never reached the server with no body and this error. */
private fun ApiResult.unreachable(): Boolean = body == null && error.orEmpty().startsWith("无法连接服务器")

/**
 * Runs the post on the IO dispatcher; putOpt leaves "mood" out of the body entirely when it is
 * null, as it is for typed messages.
 */
private suspend fun postMessage(api: FamilyApi, text: String, mood: String?): ApiResult =
    withContext(Dispatchers.IO) { api.post("message", JSONObject().put("text", text).putOpt("mood", mood)) }

/** Posts the queued messages in order; one the server doesn't take stays, and sending stops there. */
private suspend fun sendPending(
    api: FamilyApi,
    prefs: FamilyPrefs,
    state: MutableState<JSONObject?>,
    online: MutableState<Boolean>,
    pendingCount: MutableState<Int>,
) {
    // Walks a snapshot of the queue, but each success removes the queue's head, so the two stay in
    // step only because messages go out in queue order.
    for (message in prefs.pendingMessages()) {
        val result = postMessage(api, message.text, message.mood)
        val next = api.stateFrom(result)
        // Stops at the first failure, so a later message is never sent ahead of an earlier one;
        // for example, with [A, B] queued, if A is accepted and B gets a 500, A is removed, B
        // stays and the count reads 1.
        if (next == null) {
            // Only an unreachable server marks the screen offline; a rejection still leaves the
            // message queued but counts as online.
            online.value = !result.unreachable()
            return
        }
        state.value = next
        prefs.removeFirstPending()
        pendingCount.value = prefs.pendingCount()
    }
}

/**
 * Sends the typed text, updates the shared state from the answer, and decides between showing an
 * error and queuing the message for later.
 */
internal fun familyChatSend(
    scope: CoroutineScope,
    api: FamilyApi,
    sending: MutableState<Boolean>,
    error: MutableState<String>,
    state: MutableState<JSONObject?>,
    text: String,
    mood: String?,
    online: MutableState<Boolean>,
    prefs: FamilyPrefs,
    pendingCount: MutableState<Int>,
    input: MutableState<String>,
    notice: MutableState<String>,
) {
    // A blank text, or a tap while another send is in flight, posts nothing, so double taps cannot
    // post twice.
    if (text.isBlank() || sending.value) return
    sending.value = true
    error.value = ""
    // Clears the previous outcome so only this send's result is shown.
    notice.value = ""
    scope.launch {
        val result = postMessage(api, text.trim(), mood)
        val next = api.stateFrom(result)
        if (next != null) {
            state.value = next
            input.value = ""
            online.value = true
            // A success proves the server is reachable, so queued messages go out right away,
            // still under the `sending` flag set above.
            sendPending(api, prefs, state, online, pendingCount)
        } else if (result.unreachable()) {
            prefs.enqueueMessage(text, mood)
            pendingCount.value = prefs.pendingCount()
            online.value = false
            input.value = ""
            notice.value = "消息已保存在本机，联网后会自动发送"
        } else {
            online.value = true
            error.value = result.error.orEmpty()
        }
        // Reset on every branch, which re-enables the send button.
        sending.value = false
    }
}

/**
 * Posts the device's position for a location request, first asking for the fine-location
 * permission when it is missing.
 */
internal fun sendLocation(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    pendingLocationId: MutableState<Long?>,
    api: FamilyApi,
    error: MutableState<String>,
    notice: MutableState<String>,
    state: MutableState<JSONObject?>,
    loading: MutableState<Boolean>,
    requestId: Long?,
) {
    // Without permission nothing is sent now; the permission callback in FamilyChatScreen calls
    // back in with the remembered id once access is granted.
    if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        // The launcher's result carries on with the remembered request.
        pendingLocationId.value = requestId
        permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        return
    }
    loading.value = true
    error.value = ""
    scope.launch {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Uses only cached fixes, picking the newest by time across the enabled providers; no
        // fresh fix is requested.
        val location = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        // Null when no enabled provider has a cached fix.
        if (location == null) {
            error.value = "暂时无法获取位置，请稍后再试"
        } else {
            val payload = JSONObject().put("requestId", requestId).put("latitude", location.latitude).put("longitude", location.longitude)
            val result = withContext(Dispatchers.IO) { api.post("location", payload) }
            val next = api.stateFrom(result)
            if (next != null) {
                state.value = next
                // Forgets the remembered request once the server accepts the position.
                pendingLocationId.value = null
                notice.value = "位置已发送给家人"
            } else {
                error.value = result.error.orEmpty()
            }
        }
        // Reset after both success and failure.
        loading.value = false
    }
}

/**
 * Owns all screen state; remember keeps each value across recompositions, and the api is rebuilt
 * when the server or token changes, which restarts the loading effect keyed on it.
 */
@Composable
fun FamilyChatScreen(server: String, token: String, onLogout: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { FamilyPrefs(context) }
    val api = remember(server, token) { FamilyApi(server, token) }
    val scope = rememberCoroutineScope()
    val state = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val input = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val online = remember { mutableStateOf(true) }
    // Starts from the stored queue, so messages left from an earlier run are counted at once.
    val pendingCount = remember { mutableStateOf(prefs.pendingCount()) }
    // Increasing this reruns the loading effect below; it is handed to OfflineStatusRow.
    val retryTick = remember { mutableStateOf(0) }
    val pendingLocationId = remember { mutableStateOf<Long?>(null) }
    // Declared before assignment because the callback passes the launcher itself to sendLocation;
    // the callback only runs after the assignment has happened.
    lateinit var permissionLauncher: ManagedActivityResultLauncher<String, Boolean>
    permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // The request id comes from the value sendLocation stored before it asked for
            // permission.
            sendLocation(context, permissionLauncher, scope, pendingLocationId, api, error, notice, state, loading, pendingLocationId.value)
        } else {
            error.value = "没有位置权限，家人暂时看不到您的位置"
        }
    }

    // Loads the state, and sends what was queued once the server answers: at start and on 立即补发.
    LaunchedEffect(api, retryTick.value) {
        loading.value = true
        val result = withContext(Dispatchers.IO) { api.getState() }
        val next = api.stateFrom(result)
        if (next == null) {
            // The error is shown in both failure cases, but only an unreachable server marks the
            // screen offline.
            online.value = !result.unreachable()
            error.value = result.error.orEmpty()
        } else {
            state.value = next
            online.value = true
            error.value = ""
            // If a user send holds the flag, the queue is left alone; that send drains the queue
            // itself when it succeeds.
            if (!sending.value) {
                sending.value = true
                sendPending(api, prefs, state, online, pendingCount)
                sending.value = false
            }
        }
        loading.value = false
    }

    // Read once per composition; while nothing is loaded, every section below is empty or hidden.
    val current = state.value
    val robotName = current?.textField("robotName").orEmpty()
    val messages = current?.optJSONArray("messages")
    // A missing messages array gives an empty list; a message without an id gets 0 from optLong.
    val lines = (0 until (messages?.length() ?: 0)).map { index ->
        val item = messages!!.getJSONObject(index)
        ChatLine(item.optLong("id"), item.textField("role"), item.textField("text"), item.textField("kind"), item.textField("createdAt"))
    }
    // optJSONObject gives null for a missing field or a JSON null, which hides the matching card.
    val reminders = current?.optJSONArray("reminders")
    val checkin = current?.optJSONObject("checkin")
    val locationRequest = current?.optJSONObject("locationRequest")

    Surface(modifier = Modifier.fillMaxSize(), color = Cream) {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            Row(Modifier.padding(16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(robotName, Modifier.weight(1f), color = Ink, style = MaterialTheme.typography.headlineMedium)
                TextButton(onClick = onLogout) { Text("退出") }
            }
            OfflineStatusRow(online, pendingCount, retryTick)
            for (index in 0 until (reminders?.length() ?: 0)) {
                ReminderText(reminders!!.getJSONObject(index))
            }
            if (checkin != null) {
                CheckinCard(checkin.optBoolean("missed"), robotName, checkin, prefs, scope, api, online, pendingCount, input, notice, sending, error, state)
            }
            if (locationRequest != null) {
                with(FamilyChatLocationConsentContent(context, permissionLauncher, scope, api, locationRequest.optLong("id"), pendingLocationId, error, notice, state, loading)) { Prompt() }
            }
            // The connecting text shows only before the first state arrives; later reloads keep
            // the old content on screen.
            if (loading.value && current == null) Text("正在连接…", Modifier.padding(16.dp), color = Muted)
            if (error.value.isNotBlank()) Text(error.value, Modifier.padding(16.dp, 4.dp), color = Clay)
            if (notice.value.isNotBlank()) Text(notice.value, Modifier.padding(16.dp, 4.dp), color = Muted)
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Lazy item keys must be unique, so the server's message ids must not repeat.
                items(lines, key = { it.id }) { line ->
                    Text(
                        line.text,
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        color = Ink,
                        textAlign = if (line.role == "elder") TextAlign.End else TextAlign.Start,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(input.value, { input.value = it }, Modifier.weight(1f), placeholder = { Text("想说点什么") })
                Button(
                    onClick = { familyChatSend(scope, api, sending, error, state, input.value, null, online, prefs, pendingCount, input, notice) },
                    enabled = !sending.value,
                ) { Text("发送") }
            }
        }
    }
}
