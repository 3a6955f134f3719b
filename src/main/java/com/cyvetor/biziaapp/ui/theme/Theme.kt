/*
 * Builds two fixed Material 3 color schemes and wraps content in a MaterialTheme using one of
 * them. The dark scheme draws mostly on a private champagne, ivory and charcoal palette, while the
 * light scheme mostly uses literal colors. BIziaAppTheme picks the scheme from one flag and the
 * system dark-mode setting. Typography comes from the shared Typography value in the same package.
 * Both schemes are top-level constants built once, with no dynamic or wallpaper-based colors.
 */
package com.cyvetor.biziaapp.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// --- Paleta base (champagne / marfil / carbón) -------------------------------
private val Champagne = Color(0xFFC9A96A)
/**
 * The soft tone is the dark scheme's tertiary and onPrimaryContainer, and the deep tone is the
 * light scheme's primary and tertiary.
 */
private val ChampagneSoft = Color(0xFFD9C39A)
private val ChampagneDeep = Color(0xFF8A7239)
/**
 * Used only by the dark scheme, as its secondary and its on-colors for background, surface and
 * containers.
 */
private val Ivory = Color(0xFFF3EEE4)
private val IvoryDim = Color(0xFFCFC8B8)
/**
 * Charcoal fills both background and surface in the dark scheme, and CharcoalRaised is its
 * surfaceVariant.
 */
private val Charcoal = Color(0xFF1A1917)
private val CharcoalRaised = Color(0xFF242320)
private val CharcoalLine = Color(0xFF3A3833)

// --- Esquema OSCURO ----------------------------------------------------------
private val BiziaDarkColors: ColorScheme = darkColorScheme(
    primary = Champagne,
    onPrimary = Color(0xFF2A2113),
    primaryContainer = Color(0xFF2E2A20),
    onPrimaryContainer = ChampagneSoft,

    secondary = IvoryDim,
    onSecondary = Color(0xFF23221E),
    secondaryContainer = Color(0xFF2C2A25),
    onSecondaryContainer = Ivory,

    tertiary = ChampagneSoft,
    onTertiary = Color(0xFF2A2113),

    background = Charcoal,
    onBackground = Ivory,
    surface = Charcoal,
    onSurface = Ivory,
    surfaceVariant = CharcoalRaised,
    onSurfaceVariant = IvoryDim,

    error = Color(0xFFE6A5A0),
    onError = Color(0xFF2A1512),
    errorContainer = Color(0xFF5C302C),
    onErrorContainer = Color(0xFFF6D8D5),

    outline = Color(0xFF5C594E),
    outlineVariant = Color(0xFF3D3B34),
)

// --- Esquema CLARO -----------------------------------------------------------
// ChampagneDeep es el primario (y también el terciario).
private val BiziaLightColors: ColorScheme = lightColorScheme(
    primary = ChampagneDeep,
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFF0E6CF),
    onPrimaryContainer = Color(0xFF352A12),

    secondary = Color(0xFF6E6653),
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFEDE6D6),
    onSecondaryContainer = Color(0xFF272318),

    tertiary = ChampagneDeep,
    onTertiary = Color(0xFFFFFFFF),

    background = Color(0xFFF7F2E9),
    onBackground = Color(0xFF211F1A),
    surface = Color(0xFFFDFAF3),
    onSurface = Color(0xFF211F1A),
    surfaceVariant = Color(0xFFEAE3D3),
    onSurfaceVariant = Color(0xFF4C4739),

    error = Color(0xFF9B2C24),
    onError = Color(0xFFFFFFFF),
    errorContainer = Color(0xFFF7DAD7),
    onErrorContainer = Color(0xFF3A0906),

    outline = Color(0xFF7C7663),
)

/**
 * With the default followSystem = true the scheme tracks isSystemInDarkTheme(). Passing false
 * always gives the dark scheme, so the light scheme appears only when following a light system
 * setting.
 */
@Composable
fun BIziaAppTheme(followSystem: Boolean = true, content: @Composable () -> Unit) {
    // Dark-first: oscuro por defecto; sigue al sistema solo si está activo el ajuste.
    val darkTheme = if (followSystem) isSystemInDarkTheme() else true
    // Shapes keep MaterialTheme defaults, and any light-scheme role not listed, such as
    // outlineVariant, keeps its lightColorScheme default.
    MaterialTheme(
        colorScheme = if (darkTheme) BiziaDarkColors else BiziaLightColors,
        typography = Typography,
        content = content
    )
}
