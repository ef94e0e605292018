/*
 * Defines the app's Material 3 colours and type scale and applies them through FamilyTheme, which
 * picks the dark or light scheme from the system setting and passes it, the typography and the
 * caller's content to MaterialTheme.
 */
package com.evtetec.family.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Public colours, so other code can use them directly; the light scheme below is built from them.
 */
val Cream = Color(0xFFF7F2E8)
val Ink = Color(0xFF23312D)
val Clay = Color(0xFFBF6047)
val Sage = Color(0xFF6D846F)
val Gold = Color(0xFFD3A552)
val Paper = Color(0xFFFFFDF8)
val Muted = Color(0xFF7A8079)

private val LightColors = lightColorScheme(
  primary = Clay,
  onPrimary = Color.White,
  secondary = Sage,
  onSecondary = Color.White,
  tertiary = Gold,
  background = Cream,
  onBackground = Ink,
  surface = Paper,
  onSurface = Ink,
  surfaceVariant = Color(0xFFF1EBDD),
  onSurfaceVariant = Muted,
  outline = Color(0xFFD8D1C2),
)

/**
 * Sets fewer roles than the light scheme, so tertiary, surfaceVariant and outline keep the
 * darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
  primary = Color(0xFFE4B760),
  onPrimary = Ink,
  secondary = Color(0xFFA9BFA8),
  onSecondary = Ink,
  background = Color(0xFF18211E),
  onBackground = Cream,
  surface = Ink,
  onSurface = Cream,
)

/**
 * Only the headline and title styles use a serif face; body and label styles keep the default
 * family, and unset styles keep Material defaults.
 */
private val FamilyTypography = Typography(
  headlineLarge = TextStyle(
    fontFamily = FontFamily.Serif,
    fontWeight = FontWeight.SemiBold,
    fontSize = 30.sp,
    lineHeight = 38.sp,
  ),
  headlineMedium = TextStyle(
    fontFamily = FontFamily.Serif,
    fontWeight = FontWeight.SemiBold,
    fontSize = 24.sp,
    lineHeight = 32.sp,
  ),
  titleLarge = TextStyle(
    fontFamily = FontFamily.Serif,
    fontWeight = FontWeight.SemiBold,
    fontSize = 20.sp,
  ),
  bodyLarge = TextStyle(
    fontSize = 18.sp,
    lineHeight = 28.sp,
  ),
  bodyMedium = TextStyle(
    fontSize = 15.sp,
    lineHeight = 23.sp,
  ),
  labelLarge = TextStyle(
    fontSize = 14.sp,
    fontWeight = FontWeight.Medium,
  ),
)

@Composable
fun FamilyTheme(content: @Composable () -> Unit) {
  // The dark-mode check runs during composition, so a system mode change recomposes with the other
  // scheme.
  MaterialTheme(
    colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
    typography = FamilyTypography,
    content = content,
  )
}
