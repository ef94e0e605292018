package com.evtetec.family.data

import org.json.JSONObject

data class ApiResult(
    val ok: Boolean,
    val body: JSONObject? = null,
    val error: String? = null
)
