package com.velvirio.pangrenovado

/**
 * Kinds of power-up a PowerUp can carry; the inline comments name each effect.
 */
enum class PowerUpType {
    WEAPON_DOUBLE,      // Disparo doble
    WEAPON_STICKY,      // Arpón pegajoso
    EXTRA_LIFE,         // Vida extra
    SHIELD,             // Escudo
    SLOW_TIME           // Ralentizar tiempo
}
