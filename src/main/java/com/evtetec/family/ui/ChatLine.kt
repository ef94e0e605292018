/*
 * Holds one immutable chat entry; internal, so usable within this module.
 */
package com.evtetec.family.ui

internal data class ChatLine(
  val id: Long,
  val role: String,
  val text: String,
  val kind: String,
  val createdAt: String,
)
