package com.evtetec.family.data

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class FamilyApi(baseUrl: String, private val token: String) {
    private val base = baseUrl.trim().trimEnd(*charArrayOf())

    private fun url(): String {
        val encoded = URLEncoder.encode(token, "UTF-8")
        return "$base/api/care/elder/$encoded"
    }

    fun getState(): ApiResult {
        val request = Request.Builder()
            .url(url())
            .get()
            .build()
        return execute(request)
    }

    fun post(action: String, payload: JSONObject = JSONObject()): ApiResult {
        payload.put("action", action)
        val request = Request.Builder()
            .url(url())
            .post(payload.toString().toRequestBody(JSON))
            .build()
        return execute(request)
    }

    private fun execute(request: Request): ApiResult {
        return try {
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val json = runCatching { JSONObject(text) }.getOrNull()
                if (!response.isSuccessful) {
                    val message = json?.optString("error")?.takeIf { it.isNotBlank() } ?: "${response.code}"
                    return ApiResult(false, json, message)
                }
                if (json == null) return ApiResult(false, null, "")
                
                if (!json.optBoolean("", true)) {
                    return ApiResult(false, json, json.optString("error", ""))
                }
                
                ApiResult(true, json)
            }
        } catch (e: Exception) {
            ApiResult(false, null, "无法连接服务器：${e.message.orEmpty()}")
        }
    }

    fun stateFrom(result: ApiResult): JSONObject? = result.body?.optJSONObject("state")

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private val client by lazy {
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .build()
        }
    }
}
