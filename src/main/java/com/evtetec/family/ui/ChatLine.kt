/*
 * Holds one immutable chat entry; private, so usable only within this file.
 */
package com.evtetec.family.ui

private data class ChatLine(
  val id: Long,
  val role: String,
  val text: String,
  val kind: String,
  val createdAt: String,
)
