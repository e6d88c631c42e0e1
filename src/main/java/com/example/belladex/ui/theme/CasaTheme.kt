/*
 * Picks a dark or light Material 3 colour scheme from a theme string. It installs that scheme,
 * along with custom corner shapes, around the given content. RiverSecondary reads whichever
 * MaterialTheme encloses the caller, so it follows CasaTheme only inside that theme's content.
 */
package com.example.belladex.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The theme string is compared to the exact lowercase values "dark" and "system". Any other value,
 * including an empty or misspelled one, gives the light scheme.
 */
@Composable
fun CasaTheme(theme: String, content: @Composable () -> Unit) {
    // For example, "system" on a device in dark mode gives true. "light" gives false, and the &&
    // stops before the system setting is read.
    val dark = theme == "dark" || (theme == "system" && isSystemInDarkTheme())
    // Only the listed colour roles are overridden, and the rest keep the chosen builder's Material
    // 3 defaults. Each scheme uses one colour for both background and surface. Corner radii grow
    // from small to extraLarge: 10, 16, 22, then 28 dp. extraSmall and the typography keep their
    // defaults.
    MaterialTheme(
        colorScheme = if (dark) darkColorScheme(
            primary = Color(0xFFB4C5FF),
            onPrimary = Color(0xFF152A67),
            primaryContainer = Color(0xFF253B78),
            onPrimaryContainer = Color(0xFFE1E8FF),
            secondaryContainer = Color(0xFF354464),
            onSecondaryContainer = Color(0xFFE0E8FF),
            tertiaryContainer = Color(0xFF543E23),
            onTertiaryContainer = Color(0xFFFFE6C5),
            background = Color(0xFF101827),
            onBackground = Color(0xFFE9EEFA),
            surface = Color(0xFF101827),
            surfaceContainerLow = Color(0xFF19243A),
            surfaceContainer = Color(0xFF202C43),
            surfaceContainerHighest = Color(0xFF303C55),
            onSurface = Color(0xFFE9EEFA),
            onSurfaceVariant = Color(0xFFBAC6DC),
            outline = Color(0xFF929FB7),
            outlineVariant = Color(0xFF434F68)
        ) else lightColorScheme(
            primary = Color(0xFF294FD6),
            onPrimary = Color.White,
            primaryContainer = Color(0xFFDDE6FF),
            onPrimaryContainer = Color(0xFF142440),
            secondaryContainer = Color(0xFFDCE7FA),
            onSecondaryContainer = Color(0xFF142440),
            tertiaryContainer = Color(0xFFFFE8CB),
            onTertiaryContainer = Color(0xFF422B12),
            background = Color(0xFFFAF8F4),
            onBackground = Color(0xFF142440),
            surface = Color(0xFFFAF8F4),
            surfaceContainerLow = Color(0xFFF9F6F1),
            surfaceContainer = Color(0xFFF1EEE9),
            surfaceContainerHighest = Color(0xFFEAE6E0),
            onSurface = Color(0xFF142440),
            onSurfaceVariant = Color(0xFF47546D),
            outline = Color(0xFF6F7D96),
            outlineVariant = Color(0xFFCAD1DC)
        ),
        shapes = Shapes(
            small = RoundedCornerShape(10.dp),
            medium = RoundedCornerShape(16.dp),
            large = RoundedCornerShape(22.dp),
            extraLarge = RoundedCornerShape(28.dp)
        ),
        content = content
    )
}

/** Secondary text colour for descriptions; it follows the theme, so it stays readable in both. */
val RiverSecondary: Color
    /**
     * The getter is marked ReadOnlyComposable because it only reads the current scheme and emits
     * nothing. Under the dark scheme above it returns 0xFFBAC6DC, and under the light one
     * 0xFF47546D.
     */
    @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onSurfaceVariant
