// Stand-in for androidx.compose.ui.platform.LocalContext (Compose UI for Android, which the desktop
// jars lack): the Android Context that a host provides to a composition.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
