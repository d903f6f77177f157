/*
 * Checks PangRenovadoTheme by composing it into a composition that builds no nodes and reading
 * MaterialTheme values from inside its content. One test pins the fixed dark and light schemes and
 * the body text size with dynamic colour off; the other leaves dark mode and dynamic colour at
 * their defaults and expects the primary colour of the dynamic scheme that matches the system
 * theme provided.
 */
package com.velvirio.pangrenovado.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.LocalSystemTheme
import androidx.compose.ui.SystemTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Composes without a UI host; Robolectric gives the Android context and SDK 35 for dynamic colour. */
@RunWith(RobolectricTestRunner::class)
class PangRenovadoThemeTest {
    /**
     * Runs the content once on an unconfined recomposer and disposes of it at once; the Unit
     * applier ignores every node operation, so only the composable calls and the values they read
     * take effect.
     */
    private fun compose(content: @Composable () -> Unit) =
        Composition(object : AbstractApplier<Unit>(Unit) {
            override fun insertTopDown(index: Int, instance: Unit) {}
            override fun insertBottomUp(index: Int, instance: Unit) {}
            override fun remove(index: Int, count: Int) {}
            override fun move(from: Int, to: Int, count: Int) {}
            override fun onClear() {}
        }, Recomposer(Dispatchers.Unconfined)).run { setContent(content); dispose() }

    @Test
    fun fixedSchemesAndTypography() {
        val got = mutableListOf<Any>()
        compose {
            for (dark in listOf(true, false)) PangRenovadoTheme(dark, dynamicColor = false) {
                MaterialTheme.colorScheme.run { got.addAll(listOf(primary, secondary, tertiary)) }
            }
            PangRenovadoTheme(dynamicColor = false, darkTheme = false) { got += MaterialTheme.typography.bodyLarge.fontSize }
        }
        // The order follows the loop: dark primary, secondary and tertiary, then the light three,
        // then the font size.
        assertEquals(listOf(Purple80, PurpleGrey80, Pink80, Purple40, PurpleGrey40, Pink40, 16.sp), got)
    }

    @OptIn(InternalComposeUiApi::class)
    @Test
    fun defaultsFollowSystemThemeWithDynamicColours() {
        val context = RuntimeEnvironment.getApplication()
        val got = mutableListOf<Color>()
        compose {
            for (theme in listOf(SystemTheme.Dark, SystemTheme.Light)) {
                // The test expects the theme's default dark flag to follow LocalSystemTheme, and
                // dynamic colours need LocalContext, so both are provided for each pass.
                CompositionLocalProvider(LocalSystemTheme provides theme, LocalContext provides context) {
                    PangRenovadoTheme { got += MaterialTheme.colorScheme.primary }
                }
            }
        }
        // Dark comes first because the loop provides SystemTheme.Dark before SystemTheme.Light.
        assertEquals(listOf(dynamicDarkColorScheme(context).primary, dynamicLightColorScheme(context).primary), got)
    }
}
