/*
 * Defines the fixed, ordered catalogue of twelve levels as plain data, where each LevelDefinition
 * lists one stage's balls, platforms, ladders, obstacles, floor switches, cannons, decorations and
 * pickup schedules. Fields that a level leaves out take the defaults of LevelDefinition.
 * LevelManager reads this list only by index, so list order is play order and its clamp keeps the
 * index within 0..11. Pieces of one level are linked only by equal strings. A floor switch shares
 * its triggerId with the cannons it drives. A ball's or platform's triggerEventOnDestroy equals
 * the activationEventId of the switch or cannon it unlocks.
 */
package com.velvirio.pangrenovado.game.level

import com.velvirio.pangrenovado.game.entities.BallBehavior
import com.velvirio.pangrenovado.game.entities.BallBreakEffect
import com.velvirio.pangrenovado.game.entities.BallCoreType
import com.velvirio.pangrenovado.game.entities.BallSize
import com.velvirio.pangrenovado.game.entities.CannonPayloadType
import com.velvirio.pangrenovado.game.entities.DecorationType
import com.velvirio.pangrenovado.game.entities.ObstacleMotion
import com.velvirio.pangrenovado.game.entities.ObstacleType
import com.velvirio.pangrenovado.game.entities.PickupType
import com.velvirio.pangrenovado.game.entities.PlatformMotion
import com.velvirio.pangrenovado.game.entities.PlatformType

/**
 * Every level in play order, with ids 1..size. Positions are fractions of the screen: x and width
 * of worldWidth, y and height of worldHeight. The ground top is at 0.86 and the player starts at
 * x 0.5, so nothing that fires on contact sits there. Ladders are given down to the ground and
 * GameWorld trims their foot. Platform speed is pixels per second for HORIZONTAL and VERTICAL and
 * cycles per second for the other motions.
 */
object Levels {
    /**
     * The list is built when Levels is first used, and nothing here changes it afterwards. Sizes
     * add up to the ground line. The ladders start at y 0.58, 0.56 and 0.58 with heights 0.28,
     * 0.30 and 0.28, so each ends at 0.86. Spike traps at y 0.815 plus height 0.045 also end at
     * 0.86. Floor switches span 0.84 to 0.87 across that line. Wall pieces touch the edge: a
     * cannon at x 0.95 with width 0.05 ends at 1.0. In level 7 the chain runs from ball "hielo" to
     * the switch, then from switch "ventisca" to both cannons.
     */
    val all: List<LevelDefinition> = listOf(
        // Plain opener: one hanging classic ball.
        LevelDefinition(
            id = 1,
            name = "PRIMER REBOTE",
            themeId = LevelThemeId.CLASSIC_HALL,
            timeLimitSeconds = 120f,
            ballSpawns = listOf(
                BallSpawn(normalizedX = 0.28f, horizontalDirection = 1, size = BallSize.LARGE),
            ),
        ),
        // First reward ball, a ball that drops in at once, and decorations.
        LevelDefinition(
            id = 2,
            name = "SALÓN DE COLUMNAS",
            themeId = LevelThemeId.CLASSIC_HALL,
            timeLimitSeconds = 150f,
            ballSpawns = listOf(
                BallSpawn(
                    normalizedX = 0.25f,
                    horizontalDirection = 1,
                    size = BallSize.LARGE,
                    rewardPickup = PickupType.WEAPON_TWIN,
                ),
                BallSpawn(
                    normalizedX = 0.78f,
                    horizontalDirection = -1,
                    size = BallSize.MEDIUM,
                    startsAttachedToCeiling = false,
                ),
            ),
            decorationSpawns = listOf(
                DecorationSpawn(normalizedX = 0.08f, normalizedY = 0.30f, normalizedWidth = 0.06f, normalizedHeight = 0.56f, type = DecorationType.COLUMN),
                DecorationSpawn(normalizedX = 0.86f, normalizedY = 0.30f, normalizedWidth = 0.06f, normalizedHeight = 0.56f, type = DecorationType.COLUMN),
                DecorationSpawn(normalizedX = 0.44f, normalizedY = 0.16f, normalizedWidth = 0.12f, normalizedHeight = 0.16f, type = DecorationType.WINDOW),
            ),
            timedPickupSpawns = listOf(
                TimedPickupSpawn(pickupType = PickupType.WEAPON_TWIN, activationDelaySeconds = 18f),
            ),
        ),
        // Platforms: a ladder up to a solid ledge that rewards reaching it, and a breakable one.
        LevelDefinition(
            id = 3,
            name = "PUERTA DEL CASTILLO",
            themeId = LevelThemeId.CASTLE_GATE,
            ballSpawns = listOf(
                BallSpawn(
                    normalizedX = 0.45f,
                    horizontalDirection = 1,
                    size = BallSize.LARGE,
                    breakEffect = BallBreakEffect.WATER_PUDDLE,
                ),
                BallSpawn(
                    normalizedX = 0.85f,
                    horizontalDirection = -1,
                    size = BallSize.MEDIUM,
                    behavior = BallBehavior.GHOST,
                ),
            ),
            platformSpawns = listOf(
                PlatformSpawn(
                    normalizedX = 0.12f,
                    normalizedY = 0.58f,
                    normalizedWidth = 0.22f,
                    normalizedHeight = 0.035f,
                    type = PlatformType.SOLID,
                    rewardPickupOnReach = PickupType.SHIELD,
                ),
                PlatformSpawn(
                    normalizedX = 0.60f,
                    normalizedY = 0.50f,
                    normalizedWidth = 0.20f,
                    normalizedHeight = 0.035f,
                    type = PlatformType.BREAKABLE,
                    rewardPickup = PickupType.WEAPON_TRIDENT,
                ),
            ),
            // Overlaps the solid ledge's left end, so stepping right at the top lands on it.
            ladderSpawns = listOf(
                LadderSpawn(normalizedX = 0.08f, normalizedY = 0.58f, normalizedHeight = 0.28f),
            ),
            decorationSpawns = listOf(
                DecorationSpawn(normalizedX = 0.40f, normalizedY = 0.10f, normalizedWidth = 0.07f, normalizedHeight = 0.22f, type = DecorationType.BANNER),
                DecorationSpawn(normalizedX = 0.53f, normalizedY = 0.10f, normalizedWidth = 0.07f, normalizedHeight = 0.22f, type = DecorationType.BANNER),
            ),
            randomPickupRules = listOf(
                RandomPickupRule(pickupType = PickupType.CLOCK, minIntervalSeconds = 14f, maxIntervalSeconds = 24f),
            ),
        ),
        // Two-hit cores, gum puddle, moving platforms and the static obstacles.
        LevelDefinition(
            id = 4,
            name = "GALERÍA DE PIEDRA",
            themeId = LevelThemeId.STONE_GALLERY,
            ballSpawns = listOf(
                BallSpawn(
                    normalizedX = 0.30f,
                    horizontalDirection = 1,
                    size = BallSize.LARGE,
                    coreType = BallCoreType.TRIANGLE,
                ),
                BallSpawn(
                    normalizedX = 0.72f,
                    horizontalDirection = -1,
                    size = BallSize.MEDIUM,
                    coreType = BallCoreType.SHIELDED,
                    breakEffect = BallBreakEffect.GUM_PUDDLE,
                    breakEffectDurationSeconds = 6f,
                ),
            ),
            platformSpawns = listOf(
                PlatformSpawn(
                    normalizedX = 0.16f,
                    normalizedY = 0.52f,
                    normalizedWidth = 0.14f,
                    normalizedHeight = 0.03f,
                    type = PlatformType.SOLID,
                    motion = PlatformMotion.HORIZONTAL,
                    normalizedTravelDistanceX = 0.06f,
                    speed = 120f,
                ),
                PlatformSpawn(
                    normalizedX = 0.70f,
                    normalizedY = 0.50f,
                    normalizedWidth = 0.14f,
                    normalizedHeight = 0.03f,
                    type = PlatformType.SOLID,
                    motion = PlatformMotion.VERTICAL,
                    normalizedTravelDistanceY = 0.08f,
                    speed = 90f,
                ),
            ),
            // The block floats well above head height; the spikes fill the left corner, so the
            // floor is never split.
            obstacleSpawns = listOf(
                ObstacleSpawn(normalizedX = 0.44f, normalizedY = 0.44f, normalizedWidth = 0.12f, normalizedHeight = 0.06f, type = ObstacleType.STONE_BLOCK),
                ObstacleSpawn(normalizedX = 0.0f, normalizedY = 0.815f, normalizedWidth = 0.06f, normalizedHeight = 0.045f, type = ObstacleType.SPIKE_TRAP),
            ),
            decorationSpawns = listOf(
                DecorationSpawn(normalizedX = 0.20f, normalizedY = 0.12f, normalizedWidth = 0.10f, normalizedHeight = 0.14f, type = DecorationType.WINDOW),
                DecorationSpawn(normalizedX = 0.70f, normalizedY = 0.12f, normalizedWidth = 0.10f, normalizedHeight = 0.14f, type = DecorationType.WINDOW),
            ),
            timedPickupSpawns = listOf(
                TimedPickupSpawn(pickupType = PickupType.WEAPON_CABLE_TRAP, activationDelaySeconds = 15f),
            ),
        ),
        // Milestone heart. A floor switch steps through two ceiling cannons; one ball arrives late.
        LevelDefinition(
            id = 5,
            name = "LABORATORIO",
            themeId = LevelThemeId.LABORATORY,
            ballSpawns = listOf(
                BallSpawn(
                    normalizedX = 0.15f,
                    horizontalDirection = 1,
                    size = BallSize.LARGE,
                    coreType = BallCoreType.BINARY,
                ),
                BallSpawn(
                    normalizedX = 0.85f,
                    horizontalDirection = -1,
                    size = BallSize.MEDIUM,
                    behavior = BallBehavior.INVERTED_GRAVITY,
                ),
                BallSpawn(
                    normalizedX = 0.40f,
                    horizontalDirection = 1,
                    size = BallSize.MEDIUM,
                    startsAttachedToCeiling = false,
                    activationDelaySeconds = 8f,
                ),
            ),
            floorSwitchSpawns = listOf(
                FloorSwitchSpawn(
                    normalizedX = 0.62f,
                    normalizedY = 0.84f,
                    normalizedWidth = 0.08f,
                    normalizedHeight = 0.03f,
                    triggerId = "lab",
                    retriggerCooldownSeconds = 6f,
                ),
            ),
            cannonSpawns = listOf(
                CannonSpawn(
                    normalizedX = 0.30f,
                    normalizedY = 0.0f,
                    normalizedWidth = 0.05f,
                    normalizedHeight = 0.07f,
                    triggerId = "lab",
                    payloadType = CannonPayloadType.SHIELD_PICKUP,
                    directionX = 0f,
                    directionY = 1f,
                    maxShots = 2,
                    sequenceIndex = 0,
                ),
                CannonSpawn(
                    normalizedX = 0.65f,
                    normalizedY = 0.0f,
                    normalizedWidth = 0.05f,
                    normalizedHeight = 0.07f,
                    triggerId = "lab",
                    payloadType = CannonPayloadType.CLOCK_PICKUP,
                    directionX = 0f,
                    directionY = 1f,
                    maxShots = 2,
                    sequenceIndex = 1,
                ),
            ),
            decorationSpawns = listOf(
                DecorationSpawn(normalizedX = 0.10f, normalizedY = 0.16f, normalizedWidth = 0.10f, normalizedHeight = 0.14f, type = DecorationType.WINDOW),
                DecorationSpawn(normalizedX = 0.80f, normalizedY = 0.16f, normalizedWidth = 0.10f, normalizedHeight = 0.14f, type = DecorationType.WINDOW),
            ),
            timedPickupSpawns = listOf(
                TimedPickupSpawn(pickupType = PickupType.SHIELD, activationDelaySeconds = 20f),
            ),
        ),
        // Short time limit, topped up by TIME_PLUS from a reward, a timed drop and a random rule.
        LevelDefinition(
            id = 6,
            name = "CONTRARRELOJ",
            themeId = LevelThemeId.NIGHT_ARCADE,
            timeLimitSeconds = 40f,
            ballSpawns = listOf(
                BallSpawn(
                    normalizedX = 0.25f,
                    horizontalDirection = 1,
                    size = BallSize.MEDIUM,
                    startsAttachedToCeiling = false,
                    rewardPickup = PickupType.TIME_PLUS,
                ),
                BallSpawn(
                    normalizedX = 0.80f,
                    horizontalDirection = -1,
                    size = BallSize.MEDIUM,
                    behavior = BallBehavior.ULTRA_FAST,
                ),
                BallSpawn(
                    normalizedX = 0.62f,
                    horizontalDirection = 1,
                    size = BallSize.SMALL,
                    startsAttachedToCeiling = false,
                ),
            ),
            decorationSpawns = listOf(
                DecorationSpawn(normalizedX = 0.18f, normalizedY = 0.08f, normalizedWidth = 0.08f, normalizedHeight = 0.20f, type = DecorationType.BANNER),
                DecorationSpawn(normalizedX = 0.74f, normalizedY = 0.08f, normalizedWidth = 0.08f, normalizedHeight = 0.20f, type = DecorationType.BANNER),
            ),
            timedPickupSpawns = listOf(
                TimedPickupSpawn(pickupType = PickupType.TIME_PLUS, activationDelaySeconds = 8f),
            ),
            randomPickupRules = listOf(
                RandomPickupRule(pickupType = PickupType.TIME_PLUS, minIntervalSeconds = 10f, maxIntervalSeconds = 16f),
            ),
        ),
        // Destroying the first ball reveals a timed switch that fires anti-gravity and a heart.
        LevelDefinition(
            id = 7,
            name = "SALA HELADA",
            themeId = LevelThemeId.FROZEN_HALL,
            ballSpawns = listOf(
                BallSpawn(
                    normalizedX = 0.20f,
                    horizontalDirection = 1,
                    size = BallSize.LARGE,
                    triggerEventOnDestroy = "hielo",
                ),
                BallSpawn(
                    normalizedX = 0.82f,
                    horizontalDirection = -1,
                    size = BallSize.MEDIUM,
                    coreType = BallCoreType.BROOD,
                    broodSpawnCount = 1,
                    broodSpawnBehavior = BallBehavior.ULTRA_FAST,
                ),
            ),
            platformSpawns = listOf(
                PlatformSpawn(
                    normalizedX = 0.40f,
                    normalizedY = 0.52f,
                    normalizedWidth = 0.16f,
                    normalizedHeight = 0.03f,
                    type = PlatformType.SOLID,
                    motion = PlatformMotion.BOB,
                    normalizedTravelDistanceY = 0.05f,
                    speed = 0.25f,
                ),
                PlatformSpawn(
                    normalizedX = 0.64f,
                    normalizedY = 0.44f,
                    normalizedWidth = 0.14f,
                    normalizedHeight = 0.03f,
                    type = PlatformType.BREAKABLE,
                    rewardPickup = PickupType.HEART,
                    motion = PlatformMotion.SWAY,
                    normalizedTravelDistanceX = 0.08f,
                    speed = 0.2f,
                ),
            ),
            floorSwitchSpawns = listOf(
                FloorSwitchSpawn(
                    normalizedX = 0.72f,
                    normalizedY = 0.84f,
                    normalizedWidth = 0.08f,
                    normalizedHeight = 0.03f,
                    triggerId = "ventisca",
                    activeDurationSeconds = 25f,
                    activationEventId = "hielo",
                    retriggerCooldownSeconds = 8f,
                ),
            ),
            cannonSpawns = listOf(
                CannonSpawn(
                    normalizedX = 0.0f,
                    normalizedY = 0.30f,
                    normalizedWidth = 0.05f,
                    normalizedHeight = 0.07f,
                    triggerId = "ventisca",
                    payloadType = CannonPayloadType.ANTI_GRAVITY_ALL_BALLS,
                    directionX = 1f,
                    directionY = 0f,
                    maxShots = 1,
                    effectDurationSeconds = 6f,
                ),
                CannonSpawn(
                    normalizedX = 0.95f,
                    normalizedY = 0.30f,
                    normalizedWidth = 0.05f,
                    normalizedHeight = 0.07f,
                    triggerId = "ventisca",
                    payloadType = CannonPayloadType.HEART_RANDOM_PICKUP,
                    directionX = -1f,
                    directionY = 0f,
                    maxShots = 2,
                ),
            ),
            decorationSpawns = listOf(
                DecorationSpawn(normalizedX = 0.16f, normalizedY = 0.14f, normalizedWidth = 0.12f, normalizedHeight = 0.16f, type = DecorationType.WINDOW),
            ),
            randomPickupRules = listOf(
                RandomPickupRule(pickupType = PickupType.TEMP_SHIELD, minIntervalSeconds = 15f, maxIntervalSeconds = 25f),
            ),
        ),
        // Harder from here on. A giant ball, pop-up and falling obstacles, and a two-step switch.
        LevelDefinition(
            id = 8,
            name = "FÁBRICA AL OCASO",
            themeId = LevelThemeId.SUNSET_FACTORY,
            difficultyFactor = 1.15f,
            timeLimitSeconds = 210f,
            ballSpawns = listOf(
                BallSpawn(
                    normalizedX = 0.62f,
                    horizontalDirection = -1,
                    size = BallSize.GIANT,
                    rewardPickup = PickupType.SHIELD,
                ),
                BallSpawn(
                    normalizedX = 0.20f,
                    horizontalDirection = 1,
                    size = BallSize.MEDIUM,
                    behavior = BallBehavior.ORTHOGONAL,
                ),
            ),
            platformSpawns = listOf(
                PlatformSpawn(
                    normalizedX = 0.42f,
                    normalizedY = 0.56f,
                    normalizedWidth = 0.14f,
                    normalizedHeight = 0.03f,
                    type = PlatformType.SOLID,
                    motion = PlatformMotion.SEMICIRCLE,
                    normalizedTravelDistanceX = 0.12f,
                    normalizedTravelDistanceY = 0.10f,
                    speed = 0.15f,
                ),
            ),
            // The pillar hides for 2.1 s of each cycle, so it can be crossed; the crate drops into
            // the left corner.
            obstacleSpawns = listOf(
                ObstacleSpawn(
                    normalizedX = 0.28f,
                    normalizedY = 0.74f,
                    normalizedWidth = 0.05f,
                    normalizedHeight = 0.12f,
                    type = ObstacleType.POPUP_PILLAR,
                    motion = ObstacleMotion.POPUP,
                    normalizedTravelDistance = 0.04f,
                    speed = 240f,
                ),
                ObstacleSpawn(
                    normalizedX = 0.0f,
                    normalizedY = 0.08f,
                    normalizedWidth = 0.06f,
                    normalizedHeight = 0.07f,
                    type = ObstacleType.FALLING_CRATE,
                    motion = ObstacleMotion.FALLING,
                ),
            ),
            floorSwitchSpawns = listOf(
                FloorSwitchSpawn(
                    normalizedX = 0.70f,
                    normalizedY = 0.84f,
                    normalizedWidth = 0.08f,
                    normalizedHeight = 0.03f,
                    triggerId = "fabrica",
                    retriggerCooldownSeconds = 5f,
                ),
            ),
            cannonSpawns = listOf(
                CannonSpawn(
                    normalizedX = 0.0f,
                    normalizedY = 0.28f,
                    normalizedWidth = 0.05f,
                    normalizedHeight = 0.07f,
                    triggerId = "fabrica",
                    payloadType = CannonPayloadType.TRIANGLE_BALL,
                    directionX = 1f,
                    directionY = -0.2f,
                    activationDelaySeconds = 4f,
                    maxShots = 2,
                    sequenceIndex = 0,
                ),
                CannonSpawn(
                    normalizedX = 0.95f,
                    normalizedY = 0.28f,
                    normalizedWidth = 0.05f,
                    normalizedHeight = 0.07f,
                    triggerId = "fabrica",
                    payloadType = CannonPayloadType.TEMP_SHIELD_RANDOM_PICKUP,
                    directionX = -1f,
                    directionY = 0f,
                    activeDurationSeconds = 60f,
                    sequenceIndex = 1,
                ),
            ),
            decorationSpawns = listOf(
                DecorationSpawn(normalizedX = 0.12f, normalizedY = 0.34f, normalizedWidth = 0.05f, normalizedHeight = 0.52f, type = DecorationType.COLUMN),
                DecorationSpawn(normalizedX = 0.86f, normalizedY = 0.34f, normalizedWidth = 0.05f, normalizedHeight = 0.52f, type = DecorationType.COLUMN),
            ),
            randomPickupRules = listOf(
                RandomPickupRule(pickupType = PickupType.WEAPON_SPRAY, minIntervalSeconds = 18f, maxIntervalSeconds = 30f),
            ),
        ),
        // Breaking the ladder ledge reveals a wall cannon; the summoner ledge drops a shuriken.
        LevelDefinition(
            id = 9,
            name = "ALMENAS",
            themeId = LevelThemeId.CASTLE_GATE,
            difficultyFactor = 1.2f,
            timeLimitSeconds = 200f,
            ballSpawns = listOf(
                BallSpawn(
                    normalizedX = 0.35f,
                    horizontalDirection = 1,
                    size = BallSize.LARGE,
                    coreType = BallCoreType.MUTATOR,
                ),
                BallSpawn(
                    normalizedX = 0.85f,
                    horizontalDirection = -1,
                    size = BallSize.MEDIUM,
                    rewardPickup = PickupType.WEAPON_CABLE_TRAP,
                ),
            ),
            // Both ledges break under a harpoon, so no ball can sit out of reach on top of one.
            platformSpawns = listOf(
                PlatformSpawn(
                    normalizedX = 0.14f,
                    normalizedY = 0.56f,
                    normalizedWidth = 0.18f,
                    normalizedHeight = 0.035f,
                    type = PlatformType.BREAKABLE,
                    rewardPickupOnReach = PickupType.TEMP_SHIELD,
                    triggerEventOnDestroy = "almena",
                ),
                PlatformSpawn(
                    normalizedX = 0.56f,
                    normalizedY = 0.42f,
                    normalizedWidth = 0.12f,
                    normalizedHeight = 0.035f,
                    type = PlatformType.SUMMONER,
                    rewardPickup = PickupType.WEAPON_SHURIKEN,
                ),
            ),
            ladderSpawns = listOf(
                LadderSpawn(normalizedX = 0.10f, normalizedY = 0.56f, normalizedHeight = 0.30f),
            ),
            floorSwitchSpawns = listOf(
                FloorSwitchSpawn(
                    normalizedX = 0.78f,
                    normalizedY = 0.84f,
                    normalizedWidth = 0.08f,
                    normalizedHeight = 0.03f,
                    triggerId = "torre",
                    retriggerCooldownSeconds = 5f,
                ),
            ),
            cannonSpawns = listOf(
                CannonSpawn(
                    normalizedX = 0.95f,
                    normalizedY = 0.30f,
                    normalizedWidth = 0.05f,
                    normalizedHeight = 0.07f,
                    triggerId = "torre",
                    payloadType = CannonPayloadType.ULTRA_FAST_OR_TRIANGLE,
                    directionX = -1f,
                    directionY = -0.2f,
                    maxShots = 2,
                    activationEventId = "almena",
                    sequenceIndex = 0,
                ),
                CannonSpawn(
                    normalizedX = 0.40f,
                    normalizedY = 0.0f,
                    normalizedWidth = 0.05f,
                    normalizedHeight = 0.07f,
                    triggerId = "torre",
                    payloadType = CannonPayloadType.CLOCK_RANDOM_PICKUP,
                    directionX = 0f,
                    directionY = 1f,
                    sequenceIndex = 1,
                ),
            ),
            decorationSpawns = listOf(
                DecorationSpawn(normalizedX = 0.30f, normalizedY = 0.08f, normalizedWidth = 0.07f, normalizedHeight = 0.22f, type = DecorationType.BANNER),
                DecorationSpawn(normalizedX = 0.74f, normalizedY = 0.08f, normalizedWidth = 0.07f, normalizedHeight = 0.22f, type = DecorationType.BANNER),
                DecorationSpawn(normalizedX = 0.47f, normalizedY = 0.50f, normalizedWidth = 0.05f, normalizedHeight = 0.36f, type = DecorationType.COLUMN),
            ),
            timedPickupSpawns = listOf(
                TimedPickupSpawn(pickupType = PickupType.WEAPON_TRIDENT, activationDelaySeconds = 12f),
            ),
        ),
        // Milestone heart. The rhombus family on an open floor, since their middle children may
        // bounce in place.
        LevelDefinition(
            id = 10,
            name = "ARCADE DE ROMBOS",
            themeId = LevelThemeId.NIGHT_ARCADE,
            difficultyFactor = 1.25f,
            timeLimitSeconds = 240f,
            ballSpawns = listOf(
                BallSpawn(
                    normalizedX = 0.20f,
                    horizontalDirection = 1,
                    size = BallSize.LARGE,
                    coreType = BallCoreType.SUPREME_RHOMBUS,
                ),
                BallSpawn(
                    normalizedX = 0.80f,
                    horizontalDirection = -1,
                    size = BallSize.LARGE,
                    coreType = BallCoreType.BLACK_RHOMBUS,
                    rewardPickup = PickupType.HEART,
                ),
                BallSpawn(
                    normalizedX = 0.50f,
                    horizontalDirection = 1,
                    size = BallSize.MEDIUM,
                    coreType = BallCoreType.RHOMBUS,
                ),
            ),
            decorationSpawns = listOf(
                DecorationSpawn(normalizedX = 0.06f, normalizedY = 0.30f, normalizedWidth = 0.05f, normalizedHeight = 0.56f, type = DecorationType.COLUMN),
                DecorationSpawn(normalizedX = 0.89f, normalizedY = 0.30f, normalizedWidth = 0.05f, normalizedHeight = 0.56f, type = DecorationType.COLUMN),
                DecorationSpawn(normalizedX = 0.30f, normalizedY = 0.12f, normalizedWidth = 0.10f, normalizedHeight = 0.14f, type = DecorationType.WINDOW),
                DecorationSpawn(normalizedX = 0.60f, normalizedY = 0.12f, normalizedWidth = 0.10f, normalizedHeight = 0.14f, type = DecorationType.WINDOW),
                DecorationSpawn(normalizedX = 0.465f, normalizedY = 0.06f, normalizedWidth = 0.07f, normalizedHeight = 0.20f, type = DecorationType.BANNER),
            ),
            timedPickupSpawns = listOf(
                TimedPickupSpawn(pickupType = PickupType.WEAPON_TRIDENT, activationDelaySeconds = 10f),
            ),
            randomPickupRules = listOf(
                RandomPickupRule(pickupType = PickupType.HEART, minIntervalSeconds = 30f, maxIntervalSeconds = 45f),
            ),
        ),
        // Orbiting platform, a ladder ledge on the right, a leaping trap and a one-shot switch.
        LevelDefinition(
            id = 11,
            name = "REACTOR",
            themeId = LevelThemeId.LABORATORY,
            difficultyFactor = 1.35f,
            timeLimitSeconds = 220f,
            ballSpawns = listOf(
                BallSpawn(
                    normalizedX = 0.30f,
                    horizontalDirection = 1,
                    size = BallSize.GIANT,
                    breakEffect = BallBreakEffect.GUM_PUDDLE,
                ),
                BallSpawn(
                    normalizedX = 0.62f,
                    horizontalDirection = -1,
                    size = BallSize.MEDIUM,
                    coreType = BallCoreType.BROOD,
                    broodSpawnCount = 2,
                ),
            ),
            platformSpawns = listOf(
                PlatformSpawn(
                    normalizedX = 0.42f,
                    normalizedY = 0.48f,
                    normalizedWidth = 0.16f,
                    normalizedHeight = 0.03f,
                    type = PlatformType.SOLID,
                    motion = PlatformMotion.ORBIT,
                    normalizedTravelDistanceX = 0.08f,
                    normalizedTravelDistanceY = 0.06f,
                    speed = 0.12f,
                ),
                PlatformSpawn(
                    normalizedX = 0.72f,
                    normalizedY = 0.58f,
                    normalizedWidth = 0.20f,
                    normalizedHeight = 0.035f,
                    type = PlatformType.SOLID,
                    rewardPickupOnReach = PickupType.CLOCK,
                ),
            ),
            // Overlaps the right ledge's right end, so stepping left at the top lands on it.
            ladderSpawns = listOf(
                LadderSpawn(normalizedX = 0.90f, normalizedY = 0.58f, normalizedHeight = 0.28f),
            ),
            obstacleSpawns = listOf(
                ObstacleSpawn(
                    normalizedX = 0.30f,
                    normalizedY = 0.80f,
                    normalizedWidth = 0.05f,
                    normalizedHeight = 0.06f,
                    type = ObstacleType.LEAPING_TRAP,
                    motion = ObstacleMotion.LEAPING,
                    speed = 800f,
                ),
            ),
            floorSwitchSpawns = listOf(
                FloorSwitchSpawn(
                    normalizedX = 0.60f,
                    normalizedY = 0.84f,
                    normalizedWidth = 0.08f,
                    normalizedHeight = 0.03f,
                    triggerId = "reactor",
                    retriggerCooldownSeconds = 10f,
                ),
            ),
            cannonSpawns = listOf(
                CannonSpawn(
                    normalizedX = 0.0f,
                    normalizedY = 0.30f,
                    normalizedWidth = 0.05f,
                    normalizedHeight = 0.07f,
                    triggerId = "reactor",
                    payloadType = CannonPayloadType.ULTRA_FAST_BALL,
                    directionX = 1f,
                    directionY = -0.1f,
                    maxShots = 1,
                ),
                CannonSpawn(
                    normalizedX = 0.20f,
                    normalizedY = 0.0f,
                    normalizedWidth = 0.05f,
                    normalizedHeight = 0.07f,
                    triggerId = "reactor",
                    payloadType = CannonPayloadType.HEART_PICKUP,
                    directionX = 0f,
                    directionY = 1f,
                    maxShots = 1,
                ),
            ),
            decorationSpawns = listOf(
                DecorationSpawn(normalizedX = 0.08f, normalizedY = 0.14f, normalizedWidth = 0.10f, normalizedHeight = 0.14f, type = DecorationType.WINDOW),
            ),
            timedPickupSpawns = listOf(
                TimedPickupSpawn(pickupType = PickupType.WEAPON_SHURIKEN, activationDelaySeconds = 14f),
            ),
            randomPickupRules = listOf(
                RandomPickupRule(pickupType = PickupType.CLOCK, minIntervalSeconds = 16f, maxIntervalSeconds = 26f),
            ),
        ),
        // No time limit: the extra-large ball, a star-chaos ball and a late ghost.
        LevelDefinition(
            id = 12,
            name = "GRAN FINAL",
            themeId = LevelThemeId.SUNSET_FACTORY,
            difficultyFactor = 1.5f,
            timeLimitSeconds = null,
            ballSpawns = listOf(
                BallSpawn(
                    normalizedX = 0.32f,
                    horizontalDirection = 1,
                    size = BallSize.EXTRA_LARGE,
                ),
                BallSpawn(
                    normalizedX = 0.72f,
                    horizontalDirection = -1,
                    size = BallSize.LARGE,
                    behavior = BallBehavior.STAR_CHAOS,
                ),
                BallSpawn(
                    normalizedX = 0.85f,
                    horizontalDirection = -1,
                    size = BallSize.MEDIUM,
                    behavior = BallBehavior.GHOST,
                    startsAttachedToCeiling = false,
                    activationDelaySeconds = 20f,
                ),
            ),
            platformSpawns = listOf(
                PlatformSpawn(
                    normalizedX = 0.08f,
                    normalizedY = 0.50f,
                    normalizedWidth = 0.14f,
                    normalizedHeight = 0.035f,
                    type = PlatformType.BREAKABLE,
                    rewardPickup = PickupType.WEAPON_TWIN,
                ),
                PlatformSpawn(
                    normalizedX = 0.78f,
                    normalizedY = 0.50f,
                    normalizedWidth = 0.14f,
                    normalizedHeight = 0.035f,
                    type = PlatformType.BREAKABLE,
                    rewardPickup = PickupType.HEART,
                ),
            ),
            obstacleSpawns = listOf(
                ObstacleSpawn(normalizedX = 0.94f, normalizedY = 0.815f, normalizedWidth = 0.06f, normalizedHeight = 0.045f, type = ObstacleType.SPIKE_TRAP),
            ),
            decorationSpawns = listOf(
                DecorationSpawn(normalizedX = 0.26f, normalizedY = 0.30f, normalizedWidth = 0.05f, normalizedHeight = 0.56f, type = DecorationType.COLUMN),
                DecorationSpawn(normalizedX = 0.69f, normalizedY = 0.30f, normalizedWidth = 0.05f, normalizedHeight = 0.56f, type = DecorationType.COLUMN),
                DecorationSpawn(normalizedX = 0.465f, normalizedY = 0.06f, normalizedWidth = 0.07f, normalizedHeight = 0.22f, type = DecorationType.BANNER),
            ),
            randomPickupRules = listOf(
                RandomPickupRule(pickupType = PickupType.WEAPON_SHURIKEN, minIntervalSeconds = 25f, maxIntervalSeconds = 40f),
                RandomPickupRule(pickupType = PickupType.SHIELD, minIntervalSeconds = 30f, maxIntervalSeconds = 45f),
                RandomPickupRule(pickupType = PickupType.HEART, minIntervalSeconds = 50f, maxIntervalSeconds = 70f),
            ),
        ),
    )
}
