/*
 * Holds player position, size, lives, score, weapon and shield, replaced by engine copies.
 */
package com.velvirio.pangrenovado

data class Player(
    var x: Float = 500f,
    val width: Float = 100f,
    val height: Float = 150f,
    var lives: Int = 3,
    var score: Int = 0,
    var currentWeapon: WeaponType = WeaponType.SINGLE_HARPOON,
    var hasShield: Boolean = false
)
