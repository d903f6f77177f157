/*
 * Lists each pickup kind with a short label, a display name and an opaque color from Color.rgb.
 * Pickup.draw paints its icon with that color.
 */
package com.velvirio.pangrenovado.game.entities

import android.graphics.Color

enum class PickupType(
    val shortLabel: String,
    val displayName: String,
    val color: Int
) {
    WEAPON_TWIN("2", "DOBLE", Color.rgb(255, 176, 64)),
    WEAPON_CABLE_TRAP("T", "TRAMPA", Color.rgb(156, 204, 101)),
    WEAPON_TRIDENT("3", "TRIDENTE", Color.rgb(129, 199, 132)),
    WEAPON_SPRAY("SP", "SPRAY", Color.rgb(255, 112, 67)),
    WEAPON_SHURIKEN("SH", "SHURIKEN", Color.rgb(176, 190, 197)),
    CLOCK("C", "RELOJ", Color.rgb(66, 165, 245)),
    TIME_PLUS("+5", "TIEMPO +5", Color.rgb(38, 198, 218)),
    TEMP_SHIELD("TS", "ESCUDO 7S", Color.rgb(255, 241, 118)),
    SHIELD("S", "ESCUDO", Color.rgb(255, 238, 88)),
    HEART("H", "VIDA", Color.rgb(239, 83, 80))
}
