/*
 * Lists the weapon kinds that WeaponInventory stores in its slots.
 */
package com.velvirio.pangrenovado.game.entities

enum class WeaponType {
    BASIC,
    TWIN,
    CABLE_TRAP,
    TRIDENT,
    SPRAY,
    SHURIKEN,
}
