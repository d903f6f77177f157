/*
 * Describes one level as plain data: theme, difficulty, optional time limit and the spawn and
 * pickup-rule lists that populate it.
 */
package com.velvirio.pangrenovado.game.level

/**
 * ballSpawns is the only required list; timeLimitSeconds defaults to 180 and accepts null, and
 * every other list defaults to empty.
 */
data class LevelDefinition(
    val id: Int,
    val name: String,
    val themeId: LevelThemeId = LevelThemeId.CLASSIC_HALL,
    val difficultyFactor: Float = 1f,
    val timeLimitSeconds: Float? = 180f,
    val ballSpawns: List<BallSpawn>,
    val platformSpawns: List<PlatformSpawn> = emptyList(),
    val ladderSpawns: List<LadderSpawn> = emptyList(),
    val cannonSpawns: List<CannonSpawn> = emptyList(),
    val floorSwitchSpawns: List<FloorSwitchSpawn> = emptyList(),
    val timedPickupSpawns: List<TimedPickupSpawn> = emptyList(),
    val decorationSpawns: List<DecorationSpawn> = emptyList(),
    val obstacleSpawns: List<ObstacleSpawn> = emptyList(),
    val randomPickupRules: List<RandomPickupRule> = emptyList(),
)
