// Stand-in for androidx.core.content.ContextCompat (AndroidX Core, served only as an AAR from
// Google's repository): getDrawable alone, through the framework's Context.getDrawable.
package androidx.core.content

import android.content.Context
import android.graphics.drawable.Drawable

object ContextCompat {
    @JvmStatic
    fun getDrawable(context: Context, id: Int): Drawable? = context.getDrawable(id)
}
