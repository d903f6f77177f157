/*
 * Enumerates seven level themes; LevelDefinition defaults to CLASSIC_HALL.
 */
package com.velvirio.pangrenovado.game.level

enum class LevelThemeId {
    CLASSIC_HALL,
    CASTLE_GATE,
    STONE_GALLERY,
    LABORATORY,
    NIGHT_ARCADE,
    FROZEN_HALL,
    SUNSET_FACTORY,
}
