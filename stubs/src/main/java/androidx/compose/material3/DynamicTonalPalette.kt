// Stand-in for androidx.compose.material3.dynamicDarkColorScheme / dynamicLightColorScheme
// (Material 3 for Android, which the desktop jars lack): colour schemes built from the system
// accent and neutral tones (API 31+) that the context's resources hold.
package androidx.compose.material3

import android.content.Context
import androidx.compose.ui.graphics.Color

/**
 * In this stub only these twelve roles come from system tones; the rest, such as
 * secondaryContainer and outline, keep the fixed darkColorScheme or lightColorScheme defaults,
 * unlike Material 3, which derives those too.
 */
fun dynamicDarkColorScheme(context: Context): ColorScheme {
    val tone = { id: Int -> Color(context.getColor(id)) }
    return darkColorScheme(
        primary = tone(android.R.color.system_accent1_200),
        onPrimary = tone(android.R.color.system_accent1_800),
        primaryContainer = tone(android.R.color.system_accent1_700),
        onPrimaryContainer = tone(android.R.color.system_accent1_100),
        secondary = tone(android.R.color.system_accent2_200),
        onSecondary = tone(android.R.color.system_accent2_800),
        tertiary = tone(android.R.color.system_accent3_200),
        onTertiary = tone(android.R.color.system_accent3_800),
        background = tone(android.R.color.system_neutral1_900),
        onBackground = tone(android.R.color.system_neutral1_100),
        surface = tone(android.R.color.system_neutral1_900),
        onSurface = tone(android.R.color.system_neutral1_100),
    )
}

fun dynamicLightColorScheme(context: Context): ColorScheme {
    val tone = { id: Int -> Color(context.getColor(id)) }
    return lightColorScheme(
        primary = tone(android.R.color.system_accent1_600),
        onPrimary = tone(android.R.color.system_accent1_0),
        primaryContainer = tone(android.R.color.system_accent1_100),
        onPrimaryContainer = tone(android.R.color.system_accent1_900),
        secondary = tone(android.R.color.system_accent2_600),
        onSecondary = tone(android.R.color.system_accent2_0),
        tertiary = tone(android.R.color.system_accent3_600),
        onTertiary = tone(android.R.color.system_accent3_0),
        background = tone(android.R.color.system_neutral1_10),
        onBackground = tone(android.R.color.system_neutral1_900),
        surface = tone(android.R.color.system_neutral1_10),
        onSurface = tone(android.R.color.system_neutral1_900),
    )
}
