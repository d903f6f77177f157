package com.velvirio.pangrenovado

/**
 * Harpoon variants; this differs from PowerUpType, which has no entry for the single harpoon.
 */
enum class WeaponType {
    SINGLE_HARPOON,    // Arpón simple
    DOUBLE_HARPOON,    // Arpón doble
    STICKY_HARPOON     // Arpón pegajoso
}
