/*
 * Holds one level's palette as nineteen Int colors, one per drawable element, with no defaults, so
 * every constructor call must supply all nineteen; being a data class gives value equality and
 * copy.
 */
package com.velvirio.pangrenovado.game.render

data class LevelTheme(
    val backgroundColor: Int,
    val groundColor: Int,
    val solidPlatformColor: Int,
    val breakablePlatformColor: Int,
    val decorationBaseColor: Int,
    val decorationAccentColor: Int,
    val ladderRailColor: Int,
    val ladderRungColor: Int,
    val blockerColor: Int,
    val effectWaterColor: Int,
    val effectGumColor: Int,
    val playerBaseColor: Int,
    val ballBaseColor: Int,
    val ultraFastBallColor: Int,
    val frozenOutlineColor: Int,
    val pickupStrokeColor: Int,
    val harpoonColor: Int,
    val obstacleSolidColor: Int,
    val obstacleDangerColor: Int
)
