package com.velvirio.pangrenovado.game.core

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import com.velvirio.pangrenovado.game.collision.CollisionSystem
import com.velvirio.pangrenovado.game.entities.Ball
import com.velvirio.pangrenovado.game.entities.BallSize
import com.velvirio.pangrenovado.game.entities.Ladder
import com.velvirio.pangrenovado.game.entities.LadderZone
import com.velvirio.pangrenovado.game.entities.Pickup
import com.velvirio.pangrenovado.game.entities.Player
import com.velvirio.pangrenovado.game.entities.ScorePopup
import com.velvirio.pangrenovado.game.level.BallSpawn
import com.velvirio.pangrenovado.game.level.LevelManager
import com.velvirio.pangrenovado.game.progress.CheckpointMode

class GameWorld {
    private companion object {
        const val HUD_LEFT_PANEL_WIDTH = 256f
        const val HUD_RIGHT_PANEL_WIDTH = 256f
        const val HUD_PANEL_HEIGHT = 126f
        const val HUD_PANEL_CORNER_RADIUS = 20f
    }

    private var worldWidth = 0
    private var worldHeight = 0
    private val levelManager = LevelManager()
    private var checkpointMode: CheckpointMode = CheckpointMode.RESET_LEVEL_1
    private var state = GameState.START
    private val player = Player()
    private val ladders = mutableListOf<Ladder>()
    private val pickups = mutableListOf<Pickup>()
    private val scorePopups = mutableListOf<ScorePopup>()
    private var score = 0
    private var activeClimbingLadder: Ladder? = null
    private var ladderRelatchCooldown = 0f
    private var ballsFrozenTimer = 0f
    private var antiGravityAllBallsTimer = 0f
    private var levelTimeRemainingSeconds: Float? = null
    private val hudTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 60f
        typeface = Typeface.MONOSPACE
        setShadowLayer(8f, 0f, 0f, Color.BLACK)
    }
    private val hudLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 40f
        typeface = Typeface.DEFAULT_BOLD
        setShadowLayer(6f, 0f, 0f, Color.BLACK)
    }
    private val gameOverTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 96f
        typeface = Typeface.DEFAULT_BOLD
        setShadowLayer(10f, 0f, 0f, Color.BLACK)
    }
    private val overlayPaint = Paint().apply {
        color = Color.argb(120, 0, 0, 0)
    }
    private val controlFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(110, 255, 255, 255)
    }
    private val controlStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    private val controlTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 34f
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    private val hudPanelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(82, 6, 22, 44)
    }

    private val sprayBadgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(110, 255, 255, 255)
    }
    private val sprayBadgeTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = 40f
        typeface = Typeface.DEFAULT_BOLD
    }
    private val frozenHudPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.CYAN
        textSize = 48f
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
        setShadowLayer(8f, 0f, 0f, Color.BLACK)
    }
    private val textBounds = Rect()
    private val movementControlRect = RectF()
    private val ladderControlRect = RectF()
    private val fireControlRect = RectF()
    private val leftHudPanelRect = RectF()
    private val rightHudPanelRect = RectF()
    private val movementKnobRect = RectF()

    /**
     * Does nothing until the control rect has been laid out, because an empty rect would put a
     * zero-size knob at the origin.
     */
    private fun centerMovementKnob() {
        if (movementControlRect.isEmpty) return
        val centerX = movementControlRect.centerX()
        val centerY = movementControlRect.centerY()
        val knobRadius = movementControlRect.width() * 0.17f
        movementKnobRect.set(
            centerX - knobRadius,
            centerY - knobRadius,
            centerX + knobRadius,
            centerY + knobRadius
        )
    }

    /**
     * Moves the knob toward a touch point while keeping it inside the ring. With a 300 px wide
     * control: outer radius 150, knob radius 51, dead zone 57, and maximum knob travel 150 - 51 -
     * 6 = 93.
     */
    private fun snapMovementKnobToward(x: Float, y: Float) {
        if (movementControlRect.isEmpty) return
        val centerX = movementControlRect.centerX()
        val centerY = movementControlRect.centerY()
        val knobRadius = movementControlRect.width() * 0.17f
        val outerRadius = movementControlRect.width() * 0.5f
        val deadZone = outerRadius * 0.38f
        val padding = 6f
        val maxRadius = outerRadius - knobRadius - padding

        var dx = x - centerX
        var dy = y - centerY

        val absX = kotlin.math.abs(dx)
        val absY = kotlin.math.abs(dy)
        // Only the dominant axis is pushed out to the dead zone, so a small but clear left/right
        // or up/down touch still moves the knob visibly.
        if (absX > absY) {
            if (kotlin.math.abs(dx) < deadZone) {
                dx = deadZone * kotlin.math.sign(dx.takeIf { it != 0f } ?: 1f)
            }
        } else {
            // A dy of zero is left alone, so a touch exactly at the centre keeps the knob centred.
            if (kotlin.math.abs(dy) < deadZone && kotlin.math.abs(dy) > 0f) {
                dy = deadZone * kotlin.math.sign(dy)
            }
        }

        val distance = kotlin.math.sqrt((dx * dx) + (dy * dy))
        // Scales the offset down only when it passes the maximum travel, which keeps the knob's
        // edge at least 6 px inside the ring.
        val scale = if (distance > maxRadius && distance > 0f) maxRadius / distance else 1f
        val finalX = centerX + (dx * scale)
        val finalY = centerY + (dy * scale)

        movementKnobRect.set(
            finalX - knobRadius,
            finalY - knobRadius,
            finalX + knobRadius,
            finalY + knobRadius
        )
    }

    private fun drawMovementControl(canvas: Canvas) {
        canvas.drawOval(movementControlRect, controlFillPaint)
        canvas.drawOval(movementControlRect, controlStrokePaint)
        canvas.drawOval(movementKnobRect, controlStrokePaint)

        drawMovementLabel(canvas, "<", movementControlRect.left + movementControlRect.width() * 0.24f, movementControlRect.centerY())
        drawMovementLabel(canvas, ">", movementControlRect.left + movementControlRect.width() * 0.76f, movementControlRect.centerY())

        if (player.nearLadder || player.isClimbing) {
            drawMovementLabel(
                canvas,
                "^",
                movementControlRect.centerX(),
                movementControlRect.top + movementControlRect.height() * 0.22f
            )
            drawMovementLabel(
                canvas,
                "v",
                movementControlRect.centerX(),
                movementControlRect.top + movementControlRect.height() * 0.86f
            )
            canvas.drawLine(
                movementControlRect.centerX(),
                movementControlRect.top + movementControlRect.height() * 0.24f,
                movementControlRect.centerX(),
                movementControlRect.bottom - movementControlRect.height() * 0.24f,
                controlStrokePaint
            )
        }

        drawMovementLabel(canvas, "STICK", movementControlRect.centerX(), movementControlRect.top - 12f)
    }

    private fun drawLadderControl(canvas: Canvas) {
        canvas.drawRoundRect(ladderControlRect, 24f, 24f, controlFillPaint)
        canvas.drawRoundRect(ladderControlRect, 24f, 24f, controlStrokePaint)

        val midY = ladderControlRect.centerY()
        canvas.drawLine(
            ladderControlRect.left + 10f,
            midY,
            ladderControlRect.right - 10f,
            midY,
            controlStrokePaint
        )
        drawMovementLabel(canvas, "^", ladderControlRect.centerX(), ladderControlRect.top + ladderControlRect.height() * 0.30f)
        drawMovementLabel(canvas, "v", ladderControlRect.centerX(), ladderControlRect.top + ladderControlRect.height() * 0.78f)
    }

    /**
     * Lowers the baseline by 35% of the glyph height so the label looks vertically centred on the
     * given point.
     */
    private fun drawMovementLabel(canvas: Canvas, label: String, x: Float, y: Float) {
        controlTextPaint.getTextBounds(label, 0, label.length, textBounds)
        canvas.drawText(label, x, y + textBounds.height() * 0.35f, controlTextPaint)
    }

    private fun drawControlButton(canvas: Canvas, rect: RectF, label: String) {
        canvas.drawRoundRect(rect, 24f, 24f, controlFillPaint)
        canvas.drawRoundRect(rect, 24f, 24f, controlStrokePaint)
        controlTextPaint.getTextBounds(label, 0, label.length, textBounds)
        canvas.drawText(label, rect.centerX(), rect.centerY() + textBounds.height() * 0.35f, controlTextPaint)
    }

    private fun drawHud(canvas: Canvas) {
        leftHudPanelRect.set(24f, 24f, 24f + HUD_LEFT_PANEL_WIDTH, 24f + HUD_PANEL_HEIGHT)
        rightHudPanelRect.set(
            worldWidth - 24f - HUD_RIGHT_PANEL_WIDTH,
            24f,
            worldWidth - 24f,
            24f + HUD_PANEL_HEIGHT
        )

        canvas.drawRoundRect(leftHudPanelRect, HUD_PANEL_CORNER_RADIUS, HUD_PANEL_CORNER_RADIUS, hudPanelPaint)
        canvas.drawRoundRect(rightHudPanelRect, HUD_PANEL_CORNER_RADIUS, HUD_PANEL_CORNER_RADIUS, hudPanelPaint)

        // The HUD paints are shared and their alignment is changed during drawing, so every block
        // sets the alignment it needs before drawing.
        hudLabelPaint.textAlign = Paint.Align.LEFT
        hudTextPaint.textAlign = Paint.Align.LEFT

        canvas.drawText("VIDAS", leftHudPanelRect.left + 20f, leftHudPanelRect.top + 38f, hudLabelPaint)
        canvas.drawText(player.lives.toString(), leftHudPanelRect.left + 20f, leftHudPanelRect.top + 94f, hudTextPaint)
        canvas.drawText(
            "ESCUDOS ${player.shieldLayers}",
            leftHudPanelRect.left + 20f,
            leftHudPanelRect.top + 128f,
            hudLabelPaint
        )
        if (player.temporaryShieldTimer > 0f) {
            canvas.drawText(
                "TMP ${"%.1f".format(player.temporaryShieldTimer)}s",
                leftHudPanelRect.left + 140f,
                leftHudPanelRect.top + 128f,
                hudLabelPaint
            )
        }

        canvas.drawText("PUNTOS", rightHudPanelRect.left + 20f, rightHudPanelRect.top + 38f, hudLabelPaint)
        canvas.drawText(score.toString(), rightHudPanelRect.left + 20f, rightHudPanelRect.top + 94f, hudTextPaint)

        levelTimeRemainingSeconds?.let { remaining ->
            hudTextPaint.textAlign = Paint.Align.CENTER
            canvas.drawText(formatLevelTime(remaining), worldWidth * 0.5f, 104f, hudTextPaint)
            hudLabelPaint.textAlign = Paint.Align.CENTER
            canvas.drawText("TIEMPO", worldWidth * 0.5f, 68f, hudLabelPaint)
            hudTextPaint.textAlign = Paint.Align.LEFT
        }

        val levelLabel = levelManager.currentLevel().name
        val stateLabel = when (state) {
            GameState.START -> "START"
            GameState.RUNNING -> "RUNNING"
            GameState.PAUSED -> "PAUSED"
            GameState.GAME_OVER -> "GAME OVER"
        }
        hudLabelPaint.textAlign = Paint.Align.CENTER
        canvas.drawText("$levelLabel · $stateLabel", worldWidth * 0.5f, 44f, hudLabelPaint)
        if (player.nearLadder) {
            hudLabelPaint.textAlign = Paint.Align.CENTER
            canvas.drawText("ESCALERA", worldWidth * 0.5f, 76f, hudLabelPaint)
        }
        hudLabelPaint.textAlign = Paint.Align.RIGHT
        canvas.drawText("ARMA: ${weaponName()}", worldWidth - 24f, 76f, hudLabelPaint)
        hudLabelPaint.textAlign = Paint.Align.LEFT
        canvas.drawText(
            "INV: ${player.weaponInventory.availableWeapons().joinToString(separator = " | ") { weaponShortName(it) }}",
            24f,
            184f,
            hudLabelPaint
        )

        if (pickups.isNotEmpty()) {
            canvas.drawText("PICKUPS: ${pickups.size}", 24f, 218f, hudLabelPaint)
        }

        if (ballsFrozenTimer > 0f) {
            canvas.drawText(
                "RELOJ ${"%.1f".format(ballsFrozenTimer)}s",
                worldWidth * 0.5f,
                110f,
                frozenHudPaint
            )
        }

        // Moves down to 144 when the frozen timer is also shown, so the two lines do not overlap
        // at 110.
        if (antiGravityAllBallsTimer > 0f) {
            canvas.drawText(
                "ANTIG ${"%.1f".format(antiGravityAllBallsTimer)}s",
                worldWidth * 0.5f,
                if (ballsFrozenTimer > 0f) 144f else 110f,
                frozenHudPaint
            )
        }
    }

    private fun drawSprayAmmoHud(canvas: Canvas, rightX: Float, centerY: Float) {
        hudLabelPaint.textAlign = Paint.Align.RIGHT
        canvas.drawText(
            "MUN ${player.weaponInventory.sprayRemainingAmmo()}",
            rightX,
            centerY + 10f,
            hudLabelPaint
        )
    }

    private fun drawSprayAmmoBadge(canvas: Canvas) {
        // The badge is 10% wider than the fire button, shifted right by 10% of its width, and ends
        // 14 px above it.
        val badgeWidth = fireControlRect.width() * 1.1f
        val badgeHeight = fireControlRect.height() * 0.48f
        val badgeLeft = fireControlRect.left + fireControlRect.width() * 0.1f
        val badgeTop = fireControlRect.top - badgeHeight - 14f
        val badgeRect = RectF(
            badgeLeft,
            badgeTop,
            badgeLeft + badgeWidth,
            fireControlRect.top - 14f
        )
        canvas.drawRoundRect(badgeRect, 18f, 18f, sprayBadgePaint)
        canvas.drawRoundRect(badgeRect, 18f, 18f, controlStrokePaint)
        val sprayText = player.weaponInventory.sprayRemainingAmmo().toString()
        sprayBadgeTextPaint.getTextBounds(sprayText, 0, sprayText.length, textBounds)
        canvas.drawText(
            sprayText,
            badgeRect.centerX(),
            badgeRect.centerY() + textBounds.height() * 0.35f,
            sprayBadgeTextPaint
        )
    }

    private fun drawCenteredOverlay(canvas: Canvas, message: String, hint: String?) {
        canvas.drawRect(0f, 0f, worldWidth.toFloat(), worldHeight.toFloat(), overlayPaint)
        // The message is measured first. Its bounds also place the hint line below it, so
        // textBounds must not be re-measured in between.
        gameOverTextPaint.getTextBounds(message, 0, message.length, textBounds)
        canvas.drawText(
            message,
            worldWidth * 0.5f,
            worldHeight * 0.5f + textBounds.height() * 0.5f,
            gameOverTextPaint
        )
        hint?.let {
            hudTextPaint.textAlign = Paint.Align.CENTER
            canvas.drawText(
                it,
                worldWidth * 0.5f,
                worldHeight * 0.5f + textBounds.height() + 64f,
                hudTextPaint
            )
            // Restores LEFT alignment because other HUD text expects it.
            hudTextPaint.textAlign = Paint.Align.LEFT
        }
    }

    /**
     * Negative time shows as 0:00 and fractions are dropped, so 125.7 s shows as "2:05".
     */
    private fun formatLevelTime(totalSeconds: Float): String {
        val clamped = totalSeconds.coerceAtLeast(0f).toInt()
        val minutes = clamped / 60
        val seconds = clamped % 60
        return "%d:%02d".format(minutes, seconds)
    }

    private fun checkpointForLevelIndex(levelIndex: Int): Int {
        return when (checkpointMode) {
            CheckpointMode.RESET_LEVEL_1 -> 0
            // Levels are zero-based here, so the index is shifted to a one-based level number,
            // rounded down to a multiple of 5, then shifted back. Index 7 gives 8/5*5 = 5, so
            // checkpoint index 4; index 3 gives 0, raised to 1, so index 0.
            CheckpointMode.EVERY_5 -> ((levelIndex + 1) / 5 * 5).coerceAtLeast(1) - 1
            // Same rounding with a step of 10: index 23 gives 24/10*10 = 20, so checkpoint index
            // 19; indexes 0 to 8 fall back to 0.
            CheckpointMode.EVERY_10 -> ((levelIndex + 1) / 10 * 10).coerceAtLeast(1) - 1
        }
    }

    /**
     * Ball size scales with the world's width, so a 1920 px wide world with radiusScale 1 gives a
     * radius of about 63.4.
     */
    private fun radiusForSize(size: BallSize): Float {
        return worldWidth * 0.033f * size.radiusScale
    }

    private fun createBallFromSpawn(
        spawn: BallSpawn,
        ballSpeedMultiplier: Float,
        splitSpeedMultiplier: Float
    ): Ball {
        val radius = radiusForSize(spawn.size)
        // Only the sign of horizontalDirection is used, and zero counts as moving right.
        val velocityX = if (spawn.horizontalDirection >= 0) 240f else -240f
        return Ball(
            x = worldWidth * spawn.normalizedX,
            y = radius + 8f,
            radius = radius,
            velocityX = velocityX * ballSpeedMultiplier,
            velocityY = 0f,
            size = spawn.size,
            behavior = spawn.behavior,
            coreType = spawn.coreType,
            broodSpawnCount = spawn.broodSpawnCount,
            broodSpawnBehavior = spawn.broodSpawnBehavior,
            broodSplitSpeedMultiplier = splitSpeedMultiplier,
            breakEffect = spawn.breakEffect,
            breakEffectDurationSeconds = spawn.breakEffectDurationSeconds,
            startsAttachedToCeiling = spawn.startsAttachedToCeiling,
            rewardPickup = spawn.rewardPickup,
            triggerEventOnDestroy = spawn.triggerEventOnDestroy
        )
    }

    private fun updateScorePopups(deltaTime: Float) {
        // Popups are updated before expired ones are removed, so a popup that expires this frame
        // is never drawn again.
        scorePopups.forEach { it.update(deltaTime) }
        scorePopups.removeAll { !it.isAlive() }
    }

    /**
     * Decides each frame whether the player latches onto, stays on or leaves a ladder. Changing
     * the order of the checks changes which rule wins.
     */
    private fun updatePlayerClimbingState() {
        // A climbing player keeps only the ladder already held, and drops it if that ladder is no
        // longer in the list. Otherwise no new ladder is found until the relatch cooldown has run
        // out.
        var currentLadder = if (player.isClimbing) {
            activeClimbingLadder?.takeIf { it in ladders }
        } else {
            if (ladderRelatchCooldown > 0f) {
                null
            } else {
                ladders.firstOrNull { ladder -> CollisionSystem.isPlayerNearLadder(player, ladder, groundTop) }
            }
        }
        var zone = currentLadder?.let { CollisionSystem.ladderZoneForPlayer(player, it, groundTop) } ?: LadderZone.NONE
        val nearbySupportY = findNearbySupportY(player.bottomY, player.height * 1.15f)

        // Latching needs vertical input and either a known ladder zone or a position within
        // canLatchOntoLadder's reach. The player is then snapped to the ladder's centre line.
        if (
            currentLadder != null &&
            player.verticalDirection != 0 &&
            (zone != LadderZone.NONE || (!player.isClimbing && canLatchOntoLadder(currentLadder)))
        ) {
            player.isClimbing = true
            activeClimbingLadder = currentLadder
            player.centerX = currentLadder.x + currentLadder.width * 0.5f
        }

        if (!player.isClimbing) {
            activeClimbingLadder = null
            return
        }

        // The held ladder was removed while climbing, so the player is dropped onto whatever
        // support is below.
        if (currentLadder == null) {
            player.isClimbing = false
            activeClimbingLadder = null
            player.bottomY = resolvePlayerSupportY()
            return
        }

        val minBottom = currentLadder.y
        val maxBottom = currentLadder.y + currentLadder.height
        // Keeps the player's feet between the ladder's top and bottom while climbing.
        player.bottomY = player.bottomY.coerceIn(minBottom, maxBottom)

        // Sideways input with no vertical input leaves the ladder at its top or bottom, or next to
        // a platform within 1.15 player heights. The 0.22 s cooldown stops the player from
        // latching again on the next frame.
        if (
            player.moveDirection != 0 &&
            player.verticalDirection == 0 &&
            (zone == LadderZone.TOP || zone == LadderZone.BOTTOM || nearbySupportY != null)
        ) {
            player.isClimbing = false
            activeClimbingLadder = null
            ladderRelatchCooldown = 0.22f

            player.bottomY = when {
                zone == LadderZone.TOP -> {
                    val halfWidth = player.width * 0.5f
                    // At the top, the player is pushed sideways by at least 28% of the player's
                    // width or 45% of the ladder's width, whichever is larger, so the player
                    // clears the ladder. The result is kept inside the world's edges.
                    val directionalNudge = maxOf(
                        player.width * 0.28f,
                        currentLadder.width * 0.45f
                    ) * player.moveDirection
                    player.centerX = (player.centerX + directionalNudge).coerceIn(
                        halfWidth,
                        worldWidth - halfWidth
                    )
                    resolveTopLadderExitSupportY(currentLadder)
                }
                nearbySupportY != null -> nearbySupportY
                else -> resolvePlayerSupportY()
            }
            return
        }

        // At the bottom zone, a verticalDirection of zero or more dismounts the player onto the
        // ground support, with a shorter 0.18 s cooldown.
        if (zone == LadderZone.BOTTOM && player.verticalDirection >= 0) {
            player.isClimbing = false
            activeClimbingLadder = null
            ladderRelatchCooldown = 0.18f
            player.bottomY = resolvePlayerSupportY()
        }
    }

    /**
     * The player can latch within 42% of the player's width from the ladder's centre. Vertically,
     * the reach runs from 35% of the player's height above the ladder's top to 32% below its
     * bottom.
     */
    private fun canLatchOntoLadder(ladder: Ladder): Boolean {
        val ladderCenterX = ladder.x + ladder.width * 0.5f
        val horizontalReach = player.width * 0.42f
        val nearCenterX = kotlin.math.abs(player.centerX - ladderCenterX) <= horizontalReach
        val verticalReach = player.height * 0.32f
        val verticallyNear =
            player.bottomY >= ladder.y - player.height * 0.35f &&
                player.bottomY <= ladder.y + ladder.height + verticalReach
        return nearCenterX && verticallyNear
    }

}
