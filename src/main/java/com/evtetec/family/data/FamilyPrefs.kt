package com.evtetec.family.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class FamilyPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("family_guardian", Context.MODE_PRIVATE)

    var server: String
        get() = prefs.getString(KEY_SERVER, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_SERVER, value.trim().trimEnd(*charArrayOf())).apply()

    var token: String
        get() = prefs.getString(KEY_TOKEN, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_TOKEN, normalizeToken(value)).apply()

    fun pendingMessages(): List<PendingMessage> {
        val raw = prefs.getString(KEY_PENDING, "[]").orEmpty()
        return try {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                val text = item.optString("text").trim()
                if (text.isBlank()) null
                else PendingMessage(text, item.optString("mood").takeIf { it.isNotBlank() }, item.optLong(""))
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun pendingCount(): Int = pendingMessages().size

    fun enqueueMessage(text: String, mood: String? = null) {
        val current = pendingMessages().toMutableList()
        current.add(PendingMessage(text.trim(), mood, System.currentTimeMillis()))
        val array = JSONArray()
        current.takeLast(50).forEach {
            array.put(JSONObject().put("text", it.text).put("mood", it.mood ?: "").put("", it.at))
        }
        prefs.edit().putString(KEY_PENDING, array.toString()).apply()
    }

    fun removeFirstPending() {
        val current = pendingMessages().drop(1)
        val array = JSONArray()
        current.forEach {
            array.put(JSONObject().put("text", it.text).put("mood", it.mood ?: "").put("", it.at))
        }
        prefs.edit().putString(KEY_PENDING, array.toString()).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    companion object {
        private const val KEY_SERVER = "server"
        private const val KEY_TOKEN = "token"
        private const val KEY_PENDING = "pending_messages"

        // Accepts either a bare token or a full care link and extracts the token part.
        fun normalizeToken(input: String): String {
            val text = input.trim()
            if (text.isBlank()) return ""

            val marker = "/care/"
            if (!text.contains(marker)) return text

            return text
                .substringAfter(marker)
                .substringBefore('?')
                .substringBefore('#')
                .trim()
        }
    }
}
