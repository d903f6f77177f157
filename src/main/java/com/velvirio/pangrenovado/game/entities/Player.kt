/*
 * Models the player: position, hitbox, movement, lives, timers for invulnerability, shields and
 * freezing, and a weapon inventory. Each frame, update moves the player using the speeds passed in
 * and counts every timer down to zero. It then derives state, which draw turns into the fill
 * colour of a plain rectangle. isClimbing chooses between sideways movement and climbing, and a
 * positive freezeTimer stops both.
 */
package com.velvirio.pangrenovado.game.entities

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.velvirio.pangrenovado.game.core.GameConfig

class Player(
    var centerX: Float = 0f,
    var width: Float = 0f,
    var height: Float = 0f,
    var bottomY: Float = 0f
) {
    var moveDirection: Int = 0
    var isClimbing = false
    var nearLadder: Boolean = false
    var verticalDirection: Int = 0
    var isInvulnerable: Boolean = false
    var shieldLayers: Int = 0
    var lives = 3
    var state: PlayerState = PlayerState.IDLE
    var invulnerabilityTimer = 0f
    var shieldImpactTimer = 0f
    var temporaryShieldTimer = 0f
    var freezeTimer = 0f

    /**
     * Built with a list of six weapon types, with BASIC as the starting weapon.
     */
    val weaponInventory = WeaponInventory(
        listOf(
            WeaponType.BASIC,
            WeaponType.TWIN,
            WeaponType.CABLE_TRAP,
            WeaponType.TRIDENT,
            WeaponType.SPRAY,
            WeaponType.SHURIKEN
        ),
        WeaponType.BASIC
    )

    val currentWeapon: WeaponType
        get() = weaponInventory.currentWeapon

    /**
     * Half the hitbox width, scaled from the drawn width by the config factor.
     */
    fun collisionHalfWidth(): Float = width * 0.5f * GameConfig.PLAYER_HITBOX_WIDTH_FACTOR

    fun collisionHeight(): Float = height * GameConfig.PLAYER_HITBOX_HEIGHT_FACTOR

    fun update(deltaTime: Float, worldWidth: Int, climbSpeed: Float, moveSpeedMultiplier: Float) {
        val halfWidth = width * 0.5f

        // While frozen the player does not move at all, but the invulnerability and shield timers
        // below keep running.
        if (freezeTimer > 0f) {
            freezeTimer -= deltaTime
            if (freezeTimer < 0f) {
                freezeTimer = 0f
            }
        } else if (!isClimbing) {
            centerX += moveDirection * GameConfig.PLAYER_SPEED * moveSpeedMultiplier * deltaTime
            // Keeps the whole body on screen: with worldWidth 800 and width 60, centerX stays
            // within 30..770.
            centerX = centerX.coerceIn(halfWidth, worldWidth - halfWidth)
        } else {
            // Climbing changes only bottomY; a positive verticalDirection moves the player down,
            // since canvas y grows downward.
            bottomY += verticalDirection * climbSpeed * deltaTime
        }

        if (isInvulnerable) {
            invulnerabilityTimer -= deltaTime
            if (invulnerabilityTimer <= 0f) {
                isInvulnerable = false
                invulnerabilityTimer = 0f
            }
        }

        if (shieldImpactTimer > 0f) {
            shieldImpactTimer -= deltaTime
            if (shieldImpactTimer < 0f) {
                shieldImpactTimer = 0f
            }
        }

        if (temporaryShieldTimer > 0f) {
            temporaryShieldTimer -= deltaTime
            if (temporaryShieldTimer < 0f) {
                temporaryShieldTimer = 0f
            }
        }

        // update never changes a DEAD state. Otherwise HIT wins while invulnerable, unless a
        // shield impact is still showing; IDLE follows when neither direction is set.
        if (state != PlayerState.DEAD) {
            state = when {
                isInvulnerable && shieldImpactTimer <= 0f -> PlayerState.HIT
                moveDirection == 0 && verticalDirection == 0 -> PlayerState.IDLE
                else -> PlayerState.MOVING
            }
        }
    }

    fun draw(canvas: Canvas, paint: Paint, groundTop: Float) {
        val color = when (state) {
            PlayerState.IDLE -> Color.CYAN
            PlayerState.MOVING -> Color.rgb(0, 229, 255)
            PlayerState.HIT -> Color.YELLOW
            PlayerState.DEAD -> Color.DKGRAY
        }
        paint.color = color

        val left = centerX - width * 0.5f
        val right = centerX + width * 0.5f
        // A bottomY of zero or less means the feet rest on the groundTop passed in.
        val feetY = if (bottomY > 0f) bottomY else groundTop
        val top = feetY - height
        canvas.drawRect(left, top, right, feetY, paint)
    }
}
