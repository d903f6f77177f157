/*
 * Bundles optional sprite bitmaps for the game, with a missing single bitmap held as null and a
 * missing set as an empty map.
 */
package com.velvirio.pangrenovado.game.render

import android.graphics.Bitmap

class GameAssets(
    val playerBitmap: Bitmap? = null,
    val harpoonBitmap: Bitmap? = null,
    val ballBitmaps: Map<String, Bitmap> = emptyMap(),
    val pickupBitmaps: Map<String, Bitmap> = emptyMap(),
    val backgroundBitmap: Bitmap? = null
) {
    /**
     * True when at least one bitmap or map entry is present.
     */
    fun hasSpriteContent(): Boolean {
        return playerBitmap != null ||
            harpoonBitmap != null ||
            ballBitmaps.isNotEmpty() ||
            pickupBitmaps.isNotEmpty() ||
            backgroundBitmap != null
    }
}
