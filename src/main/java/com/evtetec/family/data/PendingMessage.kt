package com.evtetec.family.data

data class PendingMessage(val text: String, val mood: String?, val at: Long) {
    override fun toString(): String = "PendingMessage(text=$text, mood=$mood$at)"
}
