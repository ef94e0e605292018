/*
 * A key function that ignores its argument and always returns null.
 */
package com.evtetec.family.ui

internal val FamilyChatScreenItemKeyDefault: (Any?) -> Any? = { null }
