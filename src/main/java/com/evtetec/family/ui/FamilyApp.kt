package com.evtetec.family.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.evtetec.family.data.FamilyPrefs
import com.evtetec.family.ui.theme.Clay
import com.evtetec.family.ui.theme.Cream
import com.evtetec.family.ui.theme.Ink
import com.evtetec.family.ui.theme.Muted

@Composable
fun FamilyRoot() {
    val context = LocalContext.current
    val prefs = remember { FamilyPrefs(context) }
    var server by remember { mutableStateOf(prefs.server.ifBlank { "http://10.0.2.2:3000" }) }
    var token by remember { mutableStateOf(prefs.token) }

    // Without a saved token the setup screen is shown first.
    if (token.isBlank()) {
        SetupScreen(
            initialServer = server,
            onSave = { newServer, newToken ->
                prefs.server = newServer
                prefs.token = newToken
                server = newServer.trim().trimEnd(*charArrayOf())
                token = FamilyPrefs.normalizeToken(newToken)
            },
        )
    } else {
        FamilyChatScreen(
            server,
            token,
            {
                prefs.clear()
                server = "http://10.0.2.2:3000"
                token = ""
            },
        )
    }
}

@Composable
private fun SetupScreen(initialServer: String, onSave: (String, String) -> Unit) {
    var server by remember { mutableStateOf(initialServer) }
    var token by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    Surface(modifier = Modifier.fillMaxSize(), color = Cream) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("", color = Ink, style = MaterialTheme.typography.headlineLarge)
            Spacer(Modifier.height(8.dp))
            Text("老人端 · 聊天机器人", color = Muted, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(28.dp))
            Text("", color = Ink, style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(
                value = server,
                onValueChange = { server = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("http://10.0.2.2:3000") },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
            )
            Spacer(Modifier.height(16.dp))
            Text("", color = Ink, style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(
                value = token,
                onValueChange = { token = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Token") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
            )
            if (error.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(error, color = Clay, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(22.dp))
            Button(
                onClick = {
                    val cleanServer = server.trim().trimEnd(*charArrayOf())
                    val cleanToken = FamilyPrefs.normalizeToken(token)
                    if (cleanServer.isBlank() || cleanToken.isBlank()) {
                        error = "请填写服务器地址和长辈 Token"
                    } else {
                        onSave(cleanServer, cleanToken)
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                shape = RoundedCornerShape(18.dp),
            ) { Text("开始使用") }
            Spacer(Modifier.height(14.dp))
            Text("子女监护端：/family · 长辈 Token 在长辈端链接中获取", color = Muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
