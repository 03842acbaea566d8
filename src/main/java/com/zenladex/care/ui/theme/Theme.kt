/*
 * Provides the app's Material 3 theme: one fixed light color scheme plus a typography scaled by
 * the chosen FontSize, and exposes shared accent colors and a per-carrier color.
 */
package com.zenladex.care.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.zenladex.care.domain.Carrier

val Blue = Color(0xFF1E5BD8)
val Red = Color(0xFFD32F2F)
val Green = Color(0xFF2E7D32)
val Orange = Color(0xFFE65100)

/**
 * Only these five roles are set; every other role keeps the lightColorScheme default.
 */
private val Colors = lightColorScheme(
    primary = Blue,
    onPrimary = Color.White,
    surface = Color.White,
    error = Red,
    background = Color(0xFFF7F8FA),
)

/** 통신사별 색 */
fun Carrier.color(): Color = when (this) {
    // With no else branch, the when must cover every Carrier value, so a new value needs a color
    // here.
    Carrier.SKT -> Color(0xFFE4002B)
    Carrier.KT -> Color(0xFF00A0B0)
    Carrier.LGU -> Color(0xFFC4007A)
}

/**
 * Size and line height get the same factor, so LARGE (1.15) turns bodyLarge's 17sp on 24sp into
 * 19.55sp on 27.6sp.
 */
private fun typography(scale: Float): Typography {
    // 글자 크기와 줄 높이에 배율을 곱한 스타일
    fun s(size: Float, line: Float, weight: FontWeight? = null) =
        TextStyle(fontSize = (size * scale).sp, lineHeight = (line * scale).sp, fontWeight = weight)
    return Typography(
        headlineMedium = s(26f, 34f, FontWeight.Bold),
        titleLarge = s(20f, 28f, FontWeight.Bold),
        titleMedium = s(17f, 24f, FontWeight.SemiBold),
        bodyLarge = s(17f, 24f),
        bodyMedium = s(15f, 22f),
        labelLarge = s(16f, 22f, FontWeight.SemiBold),
        labelMedium = s(13f, 18f, FontWeight.SemiBold),
    )
}

@Composable
fun CustomerCareTheme(fontSize: FontSize = FontSize.NORMAL, content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Colors, typography = typography(fontSize.scale), content = content)
}
