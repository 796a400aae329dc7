/*
 * Shared color palette for the app, plus a gold gradient brush.
 */
package com.dradaza.tv.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

val Bg = Color(0xFF0B0B0D)
val Surface = Color(0xFF1C1E24)
val SurfaceAlt = Color(0xFF26282E)
val GoldLight = Color(0xFFF7DCA0)
val GoldDark = Color(0xFFB98A2F)
val GoldText = Color(0xFFF5D98A)
val OrangeUnderline = Color(0xFFE8A33D)
val BadgeRed = Color(0xFFE53935)
val BadgeCyan = Color(0xFF4DD9E8)
val BadgeBlue = Color(0xFF4DA6FF)
val TextPrimary = Color(0xFFF2F2F4)
val TextSecondary = Color(0xFFC9C9CE)
val TextDim = Color(0xFFA8A8AE)
/**
 * Horizontal gradient running from GoldLight at the start to GoldDark at the end.
 */
val GoldBrush = Brush.horizontalGradient(listOf(GoldLight, GoldDark))
