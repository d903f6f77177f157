/*
 * Draws a level's scenery and stage objects onto an Android Canvas, using one reusable Paint for
 * each kind of element. setTheme overwrites the colours of those paints, so every draw call made
 * after it uses the new theme. The colours set at construction last only until setTheme is first
 * called. Each draw method takes the list it is given and walks a copy of it. It picks a paint
 * from the element's state, then either hands that paint to the element's own draw or draws the
 * shape itself. Only the paints and currentTheme hold state, and call order decides layering,
 * since later draws cover earlier ones.
 */
package com.velvirio.pangrenovado.game.render

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.velvirio.pangrenovado.game.entities.BallBreakEffect
import com.velvirio.pangrenovado.game.entities.Cannon
import com.velvirio.pangrenovado.game.entities.FloorSwitch
import com.velvirio.pangrenovado.game.entities.GroundEffect
import com.velvirio.pangrenovado.game.entities.Ladder
import com.velvirio.pangrenovado.game.entities.Obstacle
import com.velvirio.pangrenovado.game.entities.Platform
import com.velvirio.pangrenovado.game.entities.PlatformType
import com.velvirio.pangrenovado.game.entities.SceneDecoration
import com.velvirio.pangrenovado.game.entities.TriangleBlocker
import com.velvirio.pangrenovado.game.level.LevelThemeId

class EnvironmentRenderer {
    /**
     * Paints are created once and reused for every frame. The colours given here are defaults that
     * setTheme replaces, while style and stroke width stay fixed.
     */
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(16, 24, 32) }
    private val groundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(58, 78, 50) }
    private val platformPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(92, 136, 171) }
    private val breakablePlatformPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(176, 116, 74) }
    private val decorationBasePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(58, 92, 118) }
    private val decorationAccentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(194, 168, 118)
        strokeWidth = 4f
    }
    private val ladderRailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(204, 180, 128)
        strokeWidth = 6f
    }
    private val ladderRungPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(227, 206, 164)
        strokeWidth = 4f
    }
    private val blockerFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(96, 125, 139)
        style = Paint.Style.FILL
    }
    private val blockerStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    private val waterEffectPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(190, 79, 195, 247)
        style = Paint.Style.FILL
    }
    private val gumEffectPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(210, 171, 71, 188)
        style = Paint.Style.FILL
    }
    private val effectStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }
    /**
     * The fill and danger paints get a colour only from setTheme; until then they keep Paint's
     * default colour.
     */
    private val obstacleFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val obstacleDangerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val obstacleStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }
    private val cannonBodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(55, 71, 79)
        style = Paint.Style.FILL
    }
    private val cannonBarrelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(120, 144, 156)
        style = Paint.Style.FILL
    }
    private val floorSwitchPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(255, 202, 40)
        style = Paint.Style.FILL
    }
    private val floorSwitchPressedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(255, 112, 67)
        style = Paint.Style.FILL
    }

    /**
     * Starts as the CLASSIC_HALL theme from ThemeRepository, and setTheme replaces it.
     */
    private var currentTheme: LevelTheme = ThemeRepository.get(LevelThemeId.CLASSIC_HALL)

    /**
     * Copies each theme colour into its matching paint, and some paints share a source. The cannon
     * body takes the solid obstacle colour, and both the obstacle stroke and the cannon barrel
     * take pickupStrokeColor. The blocker stroke, effect stroke and the two floor switch fills are
     * not touched, so they keep their fixed colours under every theme.
     */
    fun setTheme(theme: LevelTheme) {
        currentTheme = theme
        backgroundPaint.color = theme.backgroundColor
        groundPaint.color = theme.groundColor
        platformPaint.color = theme.solidPlatformColor
        breakablePlatformPaint.color = theme.breakablePlatformColor
        decorationBasePaint.color = theme.decorationBaseColor
        decorationAccentPaint.color = theme.decorationAccentColor
        ladderRailPaint.color = theme.ladderRailColor
        ladderRungPaint.color = theme.ladderRungColor
        blockerFillPaint.color = theme.blockerColor
        waterEffectPaint.color = theme.effectWaterColor
        gumEffectPaint.color = theme.effectGumColor
        obstacleFillPaint.color = theme.obstacleSolidColor
        obstacleDangerPaint.color = theme.obstacleDangerColor
        obstacleStrokePaint.color = theme.pickupStrokeColor
        cannonBodyPaint.color = theme.obstacleSolidColor
        cannonBarrelPaint.color = theme.pickupStrokeColor
    }

    /**
     * Fills the whole world rectangle first, then paints the ground band from groundTop down to
     * the bottom over it. If groundTop is at or below worldHeight, the ground rectangle is empty
     * and no ground shows.
     */
    fun drawBackground(canvas: Canvas, worldWidth: Int, worldHeight: Int, groundTop: Float) {
        canvas.drawRect(0f, 0f, worldWidth.toFloat(), worldHeight.toFloat(), backgroundPaint)
        canvas.drawRect(0f, groundTop, worldWidth.toFloat(), worldHeight.toFloat(), groundPaint)
    }

    fun drawDecorations(canvas: Canvas, decorations: List<SceneDecoration>) {
        // Iterates a copy made by toList(), so elements added to or removed from the passed list
        // after the copy is taken do not change this pass. The other draw methods follow the same
        // pattern.
        decorations.toList().forEach { decoration ->
            decoration.draw(canvas, decorationBasePaint, decorationAccentPaint)
        }
    }

    /**
     * Only SOLID platforms get the solid paint; any other platform type is drawn with the
     * breakable paint.
     */
    fun drawPlatforms(canvas: Canvas, platforms: List<Platform>) {
        platforms.toList().forEach { platform ->
            val paint = if (platform.type == PlatformType.SOLID) platformPaint else breakablePlatformPaint
            platform.draw(canvas, paint)
        }
    }

    fun drawLadders(canvas: Canvas, ladders: List<Ladder>) {
        ladders.toList().forEach { ladder ->
            ladder.draw(canvas, ladderRailPaint, ladderRungPaint)
        }
    }

    fun drawTriangleBlockers(canvas: Canvas, blockers: List<TriangleBlocker>) {
        blockers.toList().forEach { blocker ->
            blocker.draw(canvas, blockerFillPaint, blockerStrokePaint)
        }
    }

    /**
     * Only WATER_PUDDLE effects use the water paint, and every other break effect type gets the
     * gum paint. All of them share the same white outline.
     */
    fun drawGroundEffects(canvas: Canvas, groundEffects: List<GroundEffect>) {
        groundEffects.toList().forEach { effect ->
            val paint = if (effect.type == BallBreakEffect.WATER_PUDDLE) {
                waterEffectPaint
            } else {
                gumEffectPaint
            }
            effect.draw(canvas, paint, effectStrokePaint)
        }
    }

    /**
     * Obstacles whose type is harmful to the player are filled with the danger colour, and all
     * others with the solid colour.
     */
    fun drawObstacles(canvas: Canvas, obstacles: List<Obstacle>) {
        obstacles.toList().forEach { obstacle ->
            obstacle.draw(
                canvas,
                if (obstacle.type.harmfulToPlayer) obstacleDangerPaint else obstacleFillPaint,
                obstacleStrokePaint
            )
        }
    }

    fun drawCannons(canvas: Canvas, cannons: List<Cannon>) {
        // Inactive cannons are skipped. The body is a rounded rectangle over the cannon bounds,
        // with a corner radius of 10.
        cannons.toList().filter { it.isActive() }.forEach { cannon ->
            canvas.drawRoundRect(
                cannon.x,
                cannon.y,
                cannon.x + cannon.width,
                cannon.y + cannon.height,
                10f,
                10f,
                cannonBodyPaint
            )

            // Barrel size is a fraction of the body. For a cannon 100 wide and 50 tall, the barrel
            // is 55 long and 14 tall, centred vertically on centerY.
            val barrelLength = cannon.width * 0.55f
            val barrelHeight = cannon.height * 0.28f
            val barrelTop = cannon.centerY - barrelHeight * 0.5f
            // A directionX of zero counts as facing right, where the barrel starts at 45% of the
            // width. With x 0 and width 100, it spans 45 to 100 and ends flush with the right
            // edge. Facing left, it starts 0.35 of its length before x and spans -19.25 to 35.75,
            // so it sticks out past the left edge.
            val barrelLeft = if (cannon.directionX >= 0f) {
                cannon.x + cannon.width * 0.45f
            } else {
                cannon.x - barrelLength * 0.35f
            }
            canvas.drawRoundRect(
                barrelLeft,
                barrelTop,
                barrelLeft + barrelLength,
                barrelTop + barrelHeight,
                8f,
                8f,
                cannonBarrelPaint
            )
        }
    }

    /**
     * Only active switches are drawn, and a pressed switch gets the pressed fill. The same rounded
     * rectangle is drawn twice, first filled and then outlined with obstacleStrokePaint, so the
     * outline sits over the fill and follows the theme's pickup stroke colour.
     */
    fun drawFloorSwitches(canvas: Canvas, floorSwitches: List<FloorSwitch>) {
        floorSwitches.toList().filter { it.isActive }.forEach { floorSwitch ->
            val fill = if (floorSwitch.isPressed) floorSwitchPressedPaint else floorSwitchPaint

            canvas.drawRoundRect(
                floorSwitch.left,
                floorSwitch.top,
                floorSwitch.right,
                floorSwitch.bottom,
                8f,
                8f,
                fill
            )

            canvas.drawRoundRect(
                floorSwitch.left,
                floorSwitch.top,
                floorSwitch.right,
                floorSwitch.bottom,
                8f,
                8f,
                obstacleStrokePaint
            )
        }
    }
}
