/*
 * Draws the game's entities onto an Android Canvas using one set of Paint objects that this
 * renderer owns and reuses on every frame. setTheme recolors those paints from a LevelTheme. Each
 * draw method then either draws shapes itself or passes the paints to the entity's own draw
 * method. Some steps change a shared paint's color or alpha for a moment and then put the theme
 * value back, so later draws in the same frame keep the theme look. Every list-drawing method
 * iterates over a copy of the list it is given.
 */
package com.velvirio.pangrenovado.game.render

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import com.velvirio.pangrenovado.R
import com.velvirio.pangrenovado.game.core.GameConfig
import com.velvirio.pangrenovado.game.entities.Ball
import com.velvirio.pangrenovado.game.entities.BallBehavior
import com.velvirio.pangrenovado.game.entities.BallCoreType
import com.velvirio.pangrenovado.game.entities.BonusBall
import com.velvirio.pangrenovado.game.entities.Harpoon
import com.velvirio.pangrenovado.game.entities.Pickup
import com.velvirio.pangrenovado.game.entities.Player
import com.velvirio.pangrenovado.game.entities.PlayerState
import com.velvirio.pangrenovado.game.entities.ScorePopup
import com.velvirio.pangrenovado.game.entities.ShurikenShot
import com.velvirio.pangrenovado.game.entities.SprayShot
import com.velvirio.pangrenovado.game.level.LevelThemeId

/**
 * The paint fields are mutable and shared across all draw calls, so a color or alpha left changed
 * by one method shows up in the next.
 */
class EntityRenderer(
    private val assets: GameAssets = GameAssets(),
    private val renderMode: RenderMode = RenderMode.SHAPES,
    context: Context? = null
) {
    /**
     * Loaded only when a Context is passed in; with a null context this stays null and drawPlayer
     * hands drawing to player.draw instead.
     */
    private val playerDrawable: Drawable? = context?.let { ContextCompat.getDrawable(it, R.drawable.player_base_explorer) }

    private val playerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.CYAN
    }

    private val ballPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.RED
    }

    private val harpoonPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = GameConfig.HARPOON_WIDTH
    }

    private val sprayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(255, 138, 101)
        style = Paint.Style.FILL
    }

    private val bonusFillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bonusStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    private val bonusTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = 36f
    }
    private val popupPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = 30f
    }
    private val frozenBallTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(129, 212, 250)
        textAlign = Paint.Align.CENTER
        textSize = 24f
    }

    private val ballCoreFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(33, 33, 33)
        style = Paint.Style.FILL
    }

    private val ballCoreStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }

    private val attachmentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }

    private val playerOverlayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val playerShieldPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 6f
        color = Color.rgb(255, 238, 88)
    }

    private val playerShieldFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0x33FFF59D
    }

    private val playerShieldBadgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.rgb(255, 238, 88)
    }

    private val playerShieldBadgeTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textAlign = Paint.Align.CENTER
        textSize = 20f
    }

    /**
     * Starts as the classic hall theme until setTheme is called; drawBall reads it directly for
     * the ultra-fast and frozen colors.
     */
    private var currentTheme: LevelTheme = ThemeRepository.get(LevelThemeId.CLASSIC_HALL)

    /**
     * The spray paint takes the harpoon color, and three stroke paints share pickupStrokeColor,
     * which is the value drawBall restores after borrowing them.
     */
    fun setTheme(theme: LevelTheme) {
        currentTheme = theme
        playerPaint.color = theme.playerBaseColor
        ballPaint.color = theme.ballBaseColor
        harpoonPaint.color = theme.harpoonColor
        sprayPaint.color = theme.harpoonColor
        attachmentPaint.color = theme.pickupStrokeColor
        bonusStrokePaint.color = theme.pickupStrokeColor
        ballCoreStrokePaint.color = theme.pickupStrokeColor
    }

    /**
     * When player.bottomY is not positive the feet rest on groundTop; e.g. centerX 100, width 40,
     * height 60, bottomY 0, groundTop 500 gives the box 80,440 to 120,500.
     */
    fun drawPlayer(canvas: Canvas, player: Player, groundTop: Float) {
        val bottomY = if (player.bottomY > 0f) player.bottomY else groundTop
        val left = player.centerX - player.width / 2f
        val top = bottomY - player.height
        val right = player.centerX + player.width / 2f

        val drawable = playerDrawable
        if (drawable != null) {
            // Bounds are truncated to Int, so fractional positions snap toward zero.
            drawable.setBounds(left.toInt(), top.toInt(), right.toInt(), bottomY.toInt())
            drawable.draw(canvas)
            // A temporary shield takes precedence, so the layered-shield ring and badge are drawn
            // only when no timer is running. With width 40 and height 60 the oval extends 4 px to
            // each side, 4.8 px above and 2.4 px below.
            if (player.temporaryShieldTimer > 0f) {
                val shieldLeft = left - player.width * 0.1f
                val shieldTop = top - player.height * 0.08f
                val shieldRight = right + player.width * 0.1f
                val shieldBottom = bottomY + player.height * 0.04f
                canvas.drawOval(shieldLeft, shieldTop, shieldRight, shieldBottom, playerShieldFillPaint)
                canvas.drawOval(shieldLeft, shieldTop, shieldRight, shieldBottom, playerShieldPaint)
            } else if (player.shieldLayers > 0) {
                val shieldLeft = left - player.width * 0.06f
                val shieldTop = top - player.height * 0.04f
                val shieldRight = right + player.width * 0.06f
                val shieldBottom = bottomY + player.height * 0.02f
                // The stroke paint is shared with the temporary-shield oval, so its alpha is
                // lowered only for this ring and reset to full right after.
                playerShieldPaint.alpha = 220
                canvas.drawOval(shieldLeft, shieldTop, shieldRight, shieldBottom, playerShieldPaint)
                playerShieldPaint.alpha = 255

                // The badge sits at the sprite's top-right; width 40 gives radius 6.4, with its
                // center 1.6 px left of the right edge and 5.76 px below the top.
                val badgeRadius = player.width * 0.16f
                val badgeCenterX = right - badgeRadius * 0.25f
                val badgeCenterY = top + badgeRadius * 0.9f
                canvas.drawCircle(badgeCenterX, badgeCenterY, badgeRadius, playerShieldBadgePaint)
                canvas.drawText(
                    player.shieldLayers.toString(),
                    badgeCenterX,
                    badgeCenterY + playerShieldBadgeTextPaint.textSize * 0.32f,
                    playerShieldBadgeTextPaint
                )
            }
        } else {
            // Without a sprite the player draws itself, state overlays included
            player.draw(canvas, playerPaint, groundTop)
            return
        }

        // State overlays come after the sprite so they cover it; the hit tint uses the collision
        // box, while the dead tint covers the whole sprite rectangle.
        when (player.state) {
            PlayerState.HIT -> {
                playerOverlayPaint.color = 0x66FFF176
                val collisionHalfWidth = player.collisionHalfWidth()
                val collisionHeight = player.collisionHeight()
                canvas.drawRoundRect(
                    player.centerX - collisionHalfWidth,
                    bottomY - collisionHeight,
                    player.centerX + collisionHalfWidth,
                    bottomY,
                    14f,
                    14f,
                    playerOverlayPaint
                )
            }

            PlayerState.DEAD -> {
                // This literal is too large for Int and so is typed as Long, which makes the
                // explicit toInt necessary; 0x66FFF176 above fits in Int as written.
                playerOverlayPaint.color = 0x88000000.toInt()
                canvas.drawRect(left, top, right, bottomY, playerOverlayPaint)
            }

            PlayerState.IDLE,
            PlayerState.MOVING -> Unit
        }
    }

    /**
     * Layers are drawn in order: ceiling tether, ultra-fast rings, frozen outline, body, core,
     * then the frozen countdown. The body color is chosen again for every ball, and a ghost ball's
     * alpha of 130 is reset to 255 at the end.
     */
    fun drawBall(canvas: Canvas, ball: Ball, ballsFrozen: Boolean, frozenSecondsRemaining: Float = 0f) {
        ballPaint.color = if (ball.isUltraFastBaseType()) currentTheme.ultraFastBallColor else ball.size.colorRgb
        ballPaint.alpha = if (ball.behavior == BallBehavior.GHOST) 130 else 255

        if (ball.attachedToCeiling) {
            // The tether runs from the top of the canvas down to the ball's upper edge.
            canvas.drawLine(ball.x, 0f, ball.x, ball.y - ball.radius, attachmentPaint)
        }

        if (ball.isUltraFastVisualState()) {
            // The attachment paint is borrowed for two rings at radius plus 8 and plus 16. It is
            // then set back to pickupStrokeColor, the same value setTheme gives it, so later
            // tethers keep the theme color.
            attachmentPaint.color = currentTheme.ultraFastBallColor
            canvas.drawCircle(ball.x, ball.y, ball.radius + 8f, attachmentPaint)
            canvas.drawCircle(ball.x, ball.y, ball.radius + 16f, attachmentPaint)
            attachmentPaint.color = currentTheme.pickupStrokeColor
        }

        // Balls hanging from the ceiling get no frozen outline or countdown.
        if (ballsFrozen && !ball.attachedToCeiling) {
            ballCoreStrokePaint.color = currentTheme.frozenOutlineColor
            canvas.drawCircle(ball.x, ball.y, ball.radius + 6f, ballCoreStrokePaint)
            ballCoreStrokePaint.color = currentTheme.pickupStrokeColor
        }

        // This when covers every BallCoreType, so adding a core type means adding a branch here. A
        // shielded core changes color once its shield is broken.
        ballCoreFillPaint.color = when (ball.coreType) {
            BallCoreType.NONE -> Color.rgb(33, 33, 33)
            BallCoreType.TRIANGLE -> Color.rgb(33, 33, 33)
            BallCoreType.SHIELDED -> if (ball.isShieldBroken) {
                Color.rgb(255, 179, 0)
            } else {
                Color.rgb(120, 144, 156)
            }
            BallCoreType.BINARY -> Color.rgb(126, 87, 194)
            BallCoreType.RHOMBUS -> Color.rgb(25, 118, 210)
            BallCoreType.SUPREME_RHOMBUS -> Color.rgb(255, 160, 0)
            BallCoreType.BLACK_RHOMBUS -> Color.rgb(10, 10, 10)
            BallCoreType.BROOD -> Color.rgb(255, 193, 7)
            BallCoreType.MUTATOR -> Color.rgb(216, 27, 96)
        }

        ball.draw(canvas, ballPaint)
        ball.drawCore(canvas, ballCoreFillPaint, ballCoreStrokePaint)

        if (ballsFrozen && !ball.attachedToCeiling) {
            // String.format uses the default locale, so the decimal separator can be a comma; 2.34
            // seconds prints as 2.3, and the default 0 prints as 0.0.
            canvas.drawText(
                String.format("%.1f", frozenSecondsRemaining),
                ball.x,
                ball.y - ball.radius - 14f,
                frozenBallTextPaint
            )
        }

        ballPaint.alpha = 255
    }

    fun drawHarpoons(canvas: Canvas, harpoons: List<Harpoon>, groundTop: Float) {
        // Iterating a snapshot means changes made to the source list while drawing do not affect
        // this loop.
        harpoons.toList().forEach { harpoon ->
            harpoon.draw(canvas, harpoonPaint, groundTop)
        }
    }

    /**
     * Spray shots are filled circles in the theme's harpoon color.
     */
    fun drawSprayShots(canvas: Canvas, sprayShots: List<SprayShot>) {
        sprayShots.toList().forEach { shot ->
            canvas.drawCircle(shot.x, shot.y, shot.radius, sprayPaint)
        }
    }

    /**
     * Each shuriken is a filled circle with four spokes drawn in the harpoon paint, which has
     * stroke width HARPOON_WIDTH. The diagonal ends at 0.72 of the radius on each axis lie about
     * 1.02 radii from the center, just at the circle's edge.
     */
    fun drawShurikenShots(canvas: Canvas, shurikenShots: List<ShurikenShot>) {
        shurikenShots.toList().forEach { shot ->
            canvas.drawCircle(shot.x, shot.y, shot.radius, sprayPaint)
            canvas.drawLine(shot.x - shot.radius, shot.y, shot.x + shot.radius, shot.y, harpoonPaint)
            canvas.drawLine(shot.x, shot.y - shot.radius, shot.x, shot.y + shot.radius, harpoonPaint)
            canvas.drawLine(
                shot.x - shot.radius * 0.72f,
                shot.y - shot.radius * 0.72f,
                shot.x + shot.radius * 0.72f,
                shot.y + shot.radius * 0.72f,
                harpoonPaint
            )
            canvas.drawLine(
                shot.x - shot.radius * 0.72f,
                shot.y + shot.radius * 0.72f,
                shot.x + shot.radius * 0.72f,
                shot.y - shot.radius * 0.72f,
                harpoonPaint
            )
        }
    }

    /**
     * Pickups and bonus balls share the same fill, stroke and text paints. This class never sets a
     * color on the fill paint, so its color comes from whatever the entity's draw does.
     */
    fun drawPickups(canvas: Canvas, pickups: List<Pickup>) {
        pickups.toList().forEach { pickup ->
            pickup.draw(canvas, bonusFillPaint, bonusStrokePaint, bonusTextPaint)
        }
    }

    fun drawBonusBalls(canvas: Canvas, bonusBalls: List<BonusBall>) {
        bonusBalls.toList().forEach { bonusBall ->
            bonusBall.draw(canvas, bonusFillPaint, bonusStrokePaint, bonusTextPaint)
        }
    }

    /**
     * Popups all use one centered white text paint of size 30.
     */
    fun drawPopups(canvas: Canvas, popups: List<ScorePopup>) {
        popups.toList().forEach { popup ->
            popup.draw(canvas, popupPaint)
        }
    }
}
