/*
 * Maps each LevelThemeId to one of seven fixed LevelTheme palettes built from Android Color
 * values. The palettes are private vals created once, in declaration order, when the object is
 * first accessed. get hands out those same instances instead of building new ones. Because
 * LevelTheme is a data class with only val fields, a caller wanting a variant can use copy and
 * leave the shared palette unchanged.
 */
package com.velvirio.pangrenovado.game.render

import android.graphics.Color
import com.velvirio.pangrenovado.game.level.LevelThemeId

/**
 * Color.rgb packs its three channels into one int with alpha fixed at 255, so rgb(16, 24, 32)
 * becomes 0xFF101820; the Color.CYAN, RED and WHITE constants are opaque as well. Color.argb takes
 * alpha first. In every palette only the water and gum effect colors use it, with alpha 190, 200
 * or 210 (about 75%, 78% and 82% opacity), so those two colors are the only partly transparent
 * ones.
 */
object ThemeRepository {
    /**
     * Its water effect and ultra-fast ball colors share the RGB 79, 195, 247, with the water one
     * at alpha 190. Harpoon and pickup stroke are both Color.WHITE.
     */
    private val classicHall = LevelTheme(
        backgroundColor = Color.rgb(16, 24, 32),
        groundColor = Color.rgb(58, 78, 50),
        solidPlatformColor = Color.rgb(92, 136, 171),
        breakablePlatformColor = Color.rgb(176, 116, 74),
        decorationBaseColor = Color.rgb(58, 92, 118),
        decorationAccentColor = Color.rgb(194, 168, 118),
        ladderRailColor = Color.rgb(204, 180, 128),
        ladderRungColor = Color.rgb(227, 206, 164),
        blockerColor = Color.rgb(96, 125, 139),
        effectWaterColor = Color.argb(190, 79, 195, 247),
        effectGumColor = Color.argb(210, 171, 71, 188),
        playerBaseColor = Color.CYAN,
        ballBaseColor = Color.RED,
        ultraFastBallColor = Color.rgb(79, 195, 247),
        frozenOutlineColor = Color.rgb(144, 202, 249),
        pickupStrokeColor = Color.WHITE,
        harpoonColor = Color.WHITE,
        obstacleSolidColor = Color.rgb(120, 134, 146),
        obstacleDangerColor = Color.rgb(198, 70, 70)
    )

    /**
     * Here too the water effect and ultra-fast ball share one RGB, 100, 181, 246. The background
     * rgb(27, 21, 30) packs to 0xFF1B151E.
     */
    private val castleGate = LevelTheme(
        backgroundColor = Color.rgb(27, 21, 30),
        groundColor = Color.rgb(76, 67, 56),
        solidPlatformColor = Color.rgb(117, 122, 132),
        breakablePlatformColor = Color.rgb(165, 106, 77),
        decorationBaseColor = Color.rgb(88, 92, 104),
        decorationAccentColor = Color.rgb(201, 180, 139),
        ladderRailColor = Color.rgb(184, 167, 129),
        ladderRungColor = Color.rgb(215, 198, 160),
        blockerColor = Color.rgb(94, 102, 117),
        effectWaterColor = Color.argb(190, 100, 181, 246),
        effectGumColor = Color.argb(210, 180, 90, 184),
        playerBaseColor = Color.rgb(115, 223, 255),
        ballBaseColor = Color.rgb(255, 112, 67),
        ultraFastBallColor = Color.rgb(100, 181, 246),
        frozenOutlineColor = Color.rgb(179, 229, 252),
        pickupStrokeColor = Color.rgb(255, 244, 214),
        harpoonColor = Color.rgb(250, 250, 250),
        obstacleSolidColor = Color.rgb(128, 125, 138),
        obstacleDangerColor = Color.rgb(215, 92, 73)
    )

    /**
     * Reuses the classic hall's water effect, argb(190, 79, 195, 247), and its ultra-fast ball
     * color exactly. Its background rgb(20, 27, 38) packs to 0xFF141B26.
     */
    private val stoneGallery = LevelTheme(
        backgroundColor = Color.rgb(20, 27, 38),
        groundColor = Color.rgb(65, 77, 72),
        solidPlatformColor = Color.rgb(108, 124, 141),
        breakablePlatformColor = Color.rgb(155, 112, 82),
        decorationBaseColor = Color.rgb(70, 98, 118),
        decorationAccentColor = Color.rgb(201, 170, 106),
        ladderRailColor = Color.rgb(192, 173, 137),
        ladderRungColor = Color.rgb(221, 205, 170),
        blockerColor = Color.rgb(100, 118, 134),
        effectWaterColor = Color.argb(190, 79, 195, 247),
        effectGumColor = Color.argb(210, 151, 71, 188),
        playerBaseColor = Color.rgb(121, 230, 255),
        ballBaseColor = Color.rgb(239, 83, 80),
        ultraFastBallColor = Color.rgb(79, 195, 247),
        frozenOutlineColor = Color.rgb(179, 229, 252),
        pickupStrokeColor = Color.WHITE,
        harpoonColor = Color.WHITE,
        obstacleSolidColor = Color.rgb(116, 130, 144),
        obstacleDangerColor = Color.rgb(205, 86, 86)
    )

    /**
     * Its water effect argb(190, 88, 220, 255) packs to 0xBE58DCFF, with alpha in the top byte.
     * Unlike the three palettes above, its ultra-fast ball color differs from the water RGB.
     */
    private val laboratory = LevelTheme(
        backgroundColor = Color.rgb(13, 24, 29),
        groundColor = Color.rgb(48, 88, 86),
        solidPlatformColor = Color.rgb(90, 168, 176),
        breakablePlatformColor = Color.rgb(198, 124, 84),
        decorationBaseColor = Color.rgb(70, 124, 128),
        decorationAccentColor = Color.rgb(216, 234, 164),
        ladderRailColor = Color.rgb(186, 196, 160),
        ladderRungColor = Color.rgb(219, 232, 190),
        blockerColor = Color.rgb(72, 139, 154),
        effectWaterColor = Color.argb(190, 88, 220, 255),
        effectGumColor = Color.argb(210, 196, 85, 214),
        playerBaseColor = Color.rgb(102, 255, 218),
        ballBaseColor = Color.rgb(255, 138, 101),
        ultraFastBallColor = Color.rgb(41, 182, 246),
        frozenOutlineColor = Color.rgb(128, 222, 234),
        pickupStrokeColor = Color.rgb(232, 245, 233),
        harpoonColor = Color.rgb(236, 239, 241),
        obstacleSolidColor = Color.rgb(83, 150, 153),
        obstacleDangerColor = Color.rgb(255, 112, 67)
    )

    /**
     * Background rgb(18, 16, 38) packs to 0xFF121026. As in every palette, each ladder rung
     * channel is higher than the matching rail channel: 242, 213, 174 against 212, 182, 138.
     */
    private val nightArcade = LevelTheme(
        backgroundColor = Color.rgb(18, 16, 38),
        groundColor = Color.rgb(61, 54, 86),
        solidPlatformColor = Color.rgb(120, 109, 190),
        breakablePlatformColor = Color.rgb(216, 117, 82),
        decorationBaseColor = Color.rgb(92, 83, 152),
        decorationAccentColor = Color.rgb(248, 198, 118),
        ladderRailColor = Color.rgb(212, 182, 138),
        ladderRungColor = Color.rgb(242, 213, 174),
        blockerColor = Color.rgb(133, 120, 180),
        effectWaterColor = Color.argb(190, 103, 180, 255),
        effectGumColor = Color.argb(210, 211, 89, 211),
        playerBaseColor = Color.rgb(128, 216, 255),
        ballBaseColor = Color.rgb(255, 82, 82),
        ultraFastBallColor = Color.rgb(68, 138, 255),
        frozenOutlineColor = Color.rgb(130, 177, 255),
        pickupStrokeColor = Color.rgb(255, 245, 157),
        harpoonColor = Color.rgb(250, 250, 250),
        obstacleSolidColor = Color.rgb(140, 126, 196),
        obstacleDangerColor = Color.rgb(255, 112, 112)
    )

    /**
     * The only palette whose water effect is more opaque than its gum effect. Its water argb(210,
     * 126, 216, 255) packs to 0xD27ED8FF and its gum uses alpha 200, while every other palette
     * pairs water 190 with gum 210.
     */
    private val frozenHall = LevelTheme(
        backgroundColor = Color.rgb(18, 34, 44),
        groundColor = Color.rgb(82, 118, 130),
        solidPlatformColor = Color.rgb(154, 205, 224),
        breakablePlatformColor = Color.rgb(178, 148, 120),
        decorationBaseColor = Color.rgb(117, 174, 190),
        decorationAccentColor = Color.rgb(229, 246, 255),
        ladderRailColor = Color.rgb(210, 231, 238),
        ladderRungColor = Color.rgb(238, 247, 250),
        blockerColor = Color.rgb(147, 183, 198),
        effectWaterColor = Color.argb(210, 126, 216, 255),
        effectGumColor = Color.argb(200, 164, 111, 210),
        playerBaseColor = Color.rgb(178, 235, 242),
        ballBaseColor = Color.rgb(255, 112, 67),
        ultraFastBallColor = Color.rgb(129, 212, 250),
        frozenOutlineColor = Color.rgb(224, 247, 250),
        pickupStrokeColor = Color.rgb(236, 239, 241),
        harpoonColor = Color.rgb(236, 239, 241),
        obstacleSolidColor = Color.rgb(162, 196, 208),
        obstacleDangerColor = Color.rgb(244, 67, 54)
    )

    /**
     * Shares the classic hall's ultra-fast ball rgb(79, 195, 247) and frozen outline rgb(144, 202,
     * 249). Its background rgb(44, 24, 20) packs to 0xFF2C1814.
     */
    private val sunsetFactory = LevelTheme(
        backgroundColor = Color.rgb(44, 24, 20),
        groundColor = Color.rgb(104, 72, 57),
        solidPlatformColor = Color.rgb(140, 120, 109),
        breakablePlatformColor = Color.rgb(213, 130, 80),
        decorationBaseColor = Color.rgb(136, 98, 82),
        decorationAccentColor = Color.rgb(247, 191, 119),
        ladderRailColor = Color.rgb(224, 176, 133),
        ladderRungColor = Color.rgb(245, 205, 168),
        blockerColor = Color.rgb(130, 118, 108),
        effectWaterColor = Color.argb(190, 96, 170, 255),
        effectGumColor = Color.argb(210, 208, 92, 177),
        playerBaseColor = Color.rgb(128, 222, 234),
        ballBaseColor = Color.rgb(255, 138, 101),
        ultraFastBallColor = Color.rgb(79, 195, 247),
        frozenOutlineColor = Color.rgb(144, 202, 249),
        pickupStrokeColor = Color.rgb(255, 243, 224),
        harpoonColor = Color.rgb(255, 248, 225),
        obstacleSolidColor = Color.rgb(149, 122, 111),
        obstacleDangerColor = Color.rgb(230, 95, 64)
    )

    /**
     * Looks up the palette by id without allocating, so two calls with the same id return the
     * identical instance and === holds. No id falls back to a default or null theme.
     */
    fun get(themeId: LevelThemeId): LevelTheme {
        // The when is used as an expression with no else branch, so it compiles only while these
        // seven branches cover every LevelThemeId value. Adding a value without a branch here is a
        // compile error rather than a runtime fallback.
        return when (themeId) {
            LevelThemeId.CLASSIC_HALL -> classicHall
            LevelThemeId.CASTLE_GATE -> castleGate
            LevelThemeId.STONE_GALLERY -> stoneGallery
            LevelThemeId.LABORATORY -> laboratory
            LevelThemeId.NIGHT_ARCADE -> nightArcade
            LevelThemeId.FROZEN_HALL -> frozenHall
            LevelThemeId.SUNSET_FACTORY -> sunsetFactory
        }
    }
}
