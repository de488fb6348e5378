package com.ixsaro.tickets.ui

import androidx.compose.ui.graphics.Color

// Fixed colours the screens use beside the Material theme.
val Fg = Color(0xFF1B1F27)
val Muted = Color(0xFF6B7280)
val InkMuted = Color(0xFF6B7280)
val Surface1 = Color(0xFFFFFFFF)
val Stroke = Color(0xFFE1E6EE)
val BlackSoft = Color(0xFF2B2F38)
val BrandDanger = Color(0xFFC62828)
