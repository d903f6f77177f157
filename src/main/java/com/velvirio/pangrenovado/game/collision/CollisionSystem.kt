/*
 * Stateless collision tests and responses for balls, the player, harpoons, pickups, bonus balls,
 * obstacles, platforms and ladders. The ball resolvers change the ball's position and velocity in
 * place: they push it out of walls, ground, ceiling, platforms or obstacles and reflect the
 * matching velocity component. For platforms and obstacles, the exit side is the one with the
 * smallest penetration. The bounce speed for the surface the ball falls toward comes from Ball's
 * topBounceVelocity or bottomBounceVelocity, depending on whether its gravity is inverted. Player
 * tests use a box centred on centerX whose bottom is player.bottomY, or groundTop when that is not
 * positive. Harpoon tests treat the harpoon as a segment from its origin to its tip.
 */
package com.velvirio.pangrenovado.game.collision

import android.graphics.RectF
import com.velvirio.pangrenovado.game.core.GameConfig
import com.velvirio.pangrenovado.game.entities.Ball
import com.velvirio.pangrenovado.game.entities.BonusBall
import com.velvirio.pangrenovado.game.entities.Harpoon
import com.velvirio.pangrenovado.game.entities.Ladder
import com.velvirio.pangrenovado.game.entities.LadderZone
import com.velvirio.pangrenovado.game.entities.Obstacle
import com.velvirio.pangrenovado.game.entities.Pickup
import com.velvirio.pangrenovado.game.entities.Platform
import com.velvirio.pangrenovado.game.entities.Player
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Holds no state, so results depend only on the arguments passed to each call.
 */
object CollisionSystem {
    /**
     * Y grows downward here: groundTop is the lower limit and 0 is the ceiling, so a negative
     * velocityY means moving up.
     */
    fun resolveBallWorldCollision(
        ball: Ball,
        worldWidth: Int,
        groundTop: Float,
        minimumBounceHeight: Float,
        gravity: Float,
        bounceBoostFactor: Float
    ) {
        // Orthogonal balls reflect off all four edges and return early, so the gravity rules below
        // never apply to them.
        if (ball.usesOrthogonalMovement()) {
            // Paredes izquierda/derecha en movimiento ortogonal (rebote).
            if (ball.x - ball.radius < 0f) {
                // The ball is snapped back inside before reversing. Using abs sets the direction
                // inward even if the velocity was already reversed, so a ball that is still
                // overlapping cannot flip back and forth each frame.
                ball.x = ball.radius
                ball.velocityX = abs(ball.velocityX)
            } else if (ball.x + ball.radius > worldWidth) {
                ball.x = worldWidth - ball.radius
                ball.velocityX = -abs(ball.velocityX)
            }

            // Suelo/techo en movimiento ortogonal (rebote).
            if (ball.y + ball.radius > groundTop) {
                ball.y = groundTop - ball.radius
                // A ball with zero vertical speed would stay pinned to the ground, so it gets its
                // size-based bounce speed instead; the sign then forces it upward.
                val lift = if (ball.velocityY == 0f) ball.bounceVelocityForCurrentSize() else ball.velocityY
                ball.velocityY = -abs(lift)
            }
            // This is the ceiling mirror of the ground case: the ball is pushed down to y = radius
            // and sent downward.
            if (ball.y - ball.radius < 0f) {
                ball.y = ball.radius
                val drop = if (ball.velocityY == 0f) ball.bounceVelocityForCurrentSize() else ball.velocityY
                ball.velocityY = abs(drop)
            }
            return
        }

        // Paredes izquierda/derecha en movimiento con gravedad: la bola rebota horizontalmente.
        if (ball.x - ball.radius < 0f) {
            ball.x = ball.radius
            ball.velocityX = abs(ball.velocityX)
        } else if (ball.x + ball.radius > worldWidth) {
            ball.x = worldWidth - ball.radius
            ball.velocityX = -abs(ball.velocityX)
        }

        // With inverted gravity the ceiling acts as the floor and gets the computed bounce. The
        // ground only pushes the ball back up with at least gravity × 0.12; for example, gravity
        // 1000 gives at least 120.
        if (ball.usesInvertedGravity()) {
            if (ball.y - ball.radius < 0f) {
                ball.y = ball.radius
                ball.velocityY = ball.bottomBounceVelocity(minimumBounceHeight, gravity, bounceBoostFactor)
            }

            if (ball.y + ball.radius > groundTop) {
                ball.y = groundTop - ball.radius
                ball.velocityY = -abs(ball.velocityY).coerceAtLeast(gravity * 0.12f)
            }
        } else {
            // With normal gravity, landing on the ground gets the height-based bounce from
            // topBounceVelocity.
            if (ball.y + ball.radius > groundTop) {
                ball.y = groundTop - ball.radius
                ball.velocityY = ball.topBounceVelocity(minimumBounceHeight, gravity, bounceBoostFactor)
            }

            // On hitting the ceiling, vertical speed is zeroed rather than reflected.
            if (ball.y - ball.radius < 0f) {
                ball.y = ball.radius
                ball.velocityY = 0f
            }
        }
    }

    /**
     * Returns true whenever the circle touches the platform, even when the velocity guard below
     * skips the correction. Returns false if the ball ignores platforms or does not touch it.
     */
    fun resolveBallPlatformCollision(
        ball: Ball,
        platform: Platform,
        minimumBounceHeight: Float,
        gravity: Float,
        bounceBoostFactor: Float
    ): Boolean {
        if (ball.ignoresPlatformCollision()) {
            return false
        }
        // Clamping the centre into the rectangle gives its closest point; contact means that
        // squared distance ≤ radius². Example: platform x 100–300, y 500–520, ball (200, 470)
        // radius 40 gives closest (200, 500), 900 ≤ 1600, so it is a hit.
        val closestX = ball.x.coerceIn(platform.x, platform.x + platform.width)
        val closestY = ball.y.coerceIn(platform.y, platform.y + platform.height)
        val deltaX = ball.x - closestX
        val deltaY = ball.y - closestY
        if (deltaX * deltaX + deltaY * deltaY > ball.radius * ball.radius) {
            return false
        }

        // These are the overlap depths measured from each side. In the example above: left 140,
        // right 140, top 10, bottom 90, so the ball exits through the top.
        val penetrationLeft = (ball.x + ball.radius) - platform.x
        val penetrationRight = (platform.x + platform.width) - (ball.x - ball.radius)
        val penetrationTop = (ball.y + ball.radius) - platform.y
        val penetrationBottom = (platform.y + platform.height) - (ball.y - ball.radius)
        val minPenetration = minOf(
            penetrationLeft,
            penetrationRight,
            penetrationTop,
            penetrationBottom
        )

        // The when order breaks ties. With inverted gravity the bottom face is checked first, so a
        // tie between bottom and top resolves as a bottom hit.
        if (ball.usesInvertedGravity()) {
            when {
                minPenetration == penetrationBottom -> {
                    // The ball is only corrected while moving up into the underside (velocityY ≤
                    // 0); a ball already leaving is left alone.
                    if (ball.velocityY <= 0f) {
                        ball.y = platform.y + platform.height + ball.radius
                        ball.velocityY = ball.bottomBounceVelocity(
                            minimumBounceHeight,
                            gravity,
                            bounceBoostFactor
                        )
                    }
                }

                // For the face away from the inverted "floor", the ball is pushed out and sent up
                // with at least gravity × 0.12.
                minPenetration == penetrationTop -> {
                    if (ball.velocityY >= 0f) {
                        ball.y = platform.y - ball.radius
                        ball.velocityY = -abs(ball.velocityY).coerceAtLeast(gravity * 0.12f)
                    }
                }

                // Side hits only reflect horizontal speed; vertical motion is kept.
                minPenetration == penetrationLeft -> {
                    ball.x = platform.x - ball.radius
                    ball.velocityX = -abs(ball.velocityX)
                }

                minPenetration == penetrationRight -> {
                    ball.x = platform.x + platform.width + ball.radius
                    ball.velocityX = abs(ball.velocityX)
                }
            }
            return true
        }

        when {
            // With normal gravity the top face is checked first and only applies while the ball
            // moves down (velocityY ≥ 0).
            minPenetration == penetrationTop -> {
                if (ball.velocityY >= 0f) {
                    ball.y = platform.y - ball.radius
                    ball.velocityY = ball.topBounceVelocity(minimumBounceHeight, gravity, bounceBoostFactor)
                }
            }

            minPenetration == penetrationBottom -> {
                // Hitting the underside sends the ball down with at least gravity × 0.12, so a
                // slow ball cannot stick under the platform.
                if (ball.velocityY <= 0f) {
                    ball.y = platform.y + platform.height + ball.radius
                    ball.velocityY = abs(ball.velocityY).coerceAtLeast(gravity * 0.12f)
                }
            }

            minPenetration == penetrationLeft -> {
                ball.x = platform.x - ball.radius
                ball.velocityX = -abs(ball.velocityX)
            }

            minPenetration == penetrationRight -> {
                ball.x = platform.x + platform.width + ball.radius
                ball.velocityX = abs(ball.velocityX)
            }
        }
        return true
    }

    /**
     * A bottomY of zero or less is treated as unset and replaced by groundTop.
     */
    private fun resolvedPlayerBottom(player: Player, groundTop: Float): Float {
        return if (player.bottomY > 0f) player.bottomY else groundTop
    }

    /**
     * This is a circle-versus-box test on the player's collision box, [centerX ± hw] × [bottom −
     * h, bottom]. Exact touching counts as contact (≤).
     */
    fun intersects(player: Player, ball: Ball, groundTop: Float): Boolean {
        val hw = player.collisionHalfWidth()
        val h = player.collisionHeight()
        val playerLeft = player.centerX - hw
        val playerBottom = resolvedPlayerBottom(player, groundTop)
        val playerRight = player.centerX + hw
        val closestX = ball.x.coerceIn(playerLeft, playerRight)
        val closestY = ball.y.coerceIn(playerBottom - h, playerBottom)
        val deltaX = ball.x - closestX
        val deltaY = ball.y - closestY
        return deltaX * deltaX + deltaY * deltaY <= ball.radius * ball.radius
    }

    /**
     * The pickup is tested as a rectangle through the private box-overlap overload below.
     */
    fun intersects(player: Player, pickup: Pickup, groundTop: Float): Boolean = intersects(player, pickup.bounds(), groundTop)

    /**
     * This is the same closest-point circle test as for Ball, applied to the bonus ball's centre
     * and radius.
     */
    fun intersects(player: Player, bonusBall: BonusBall, groundTop: Float): Boolean {
        val hw = player.collisionHalfWidth()
        val h = player.collisionHeight()
        val playerLeft = player.centerX - hw
        val playerBottom = resolvedPlayerBottom(player, groundTop)
        val playerRight = player.centerX + hw
        val closestX = bonusBall.x.coerceIn(playerLeft, playerRight)
        val closestY = bonusBall.y.coerceIn(playerBottom - h, playerBottom)
        val deltaX = bonusBall.x - closestX
        val deltaY = bonusBall.y - closestY
        return deltaX * deltaX + deltaY * deltaY <= bonusBall.radius * bonusBall.radius
    }

    /**
     * Inactive obstacles never touch the player. Strict comparisons mean boxes that only share an
     * edge do not intersect.
     */
    fun intersects(player: Player, obstacle: Obstacle, groundTop: Float): Boolean {
        if (!obstacle.isActiveForCollision()) return false
        val hw = player.collisionHalfWidth()
        val h = player.collisionHeight()
        val playerLeft = player.centerX - hw
        val playerBottom = resolvedPlayerBottom(player, groundTop)
        val playerRight = player.centerX + hw
        return playerLeft < obstacle.right &&
            playerRight > obstacle.left &&
            (playerBottom - h) < obstacle.bottom &&
            playerBottom > obstacle.top
    }

    /**
     * Mirrors resolveBallPlatformCollision, with the same tie order and velocity guards, using the
     * obstacle's left/right/top/bottom edges.
     */
    fun resolveBallObstacleCollision(
        ball: Ball,
        obstacle: Obstacle,
        minimumBounceHeight: Float,
        gravity: Float,
        bounceBoostFactor: Float
    ): Boolean {
        // It returns false before any geometry if the ball ignores platforms, if the obstacle type
        // is not solid for balls, or if the obstacle is inactive.
        if (ball.ignoresPlatformCollision()) return false
        if (!obstacle.type.solidForBall) return false
        if (!obstacle.isActiveForCollision()) return false

        val closestX = ball.x.coerceIn(obstacle.left, obstacle.right)
        val closestY = ball.y.coerceIn(obstacle.top, obstacle.bottom)
        val deltaX = ball.x - closestX
        val deltaY = ball.y - closestY
        if (deltaX * deltaX + deltaY * deltaY > ball.radius * ball.radius) {
            return false
        }

        val penLeft = (ball.x + ball.radius) - obstacle.left
        val penRight = obstacle.right - (ball.x - ball.radius)
        val penTop = (ball.y + ball.radius) - obstacle.top
        val penBottom = obstacle.bottom - (ball.y - ball.radius)
        val minPen = minOf(penLeft, penRight, penTop, penBottom)

        if (ball.usesInvertedGravity()) {
            when {
                minPen == penBottom -> {
                    if (ball.velocityY <= 0f) {
                        ball.y = obstacle.bottom + ball.radius
                        ball.velocityY = ball.bottomBounceVelocity(
                            minimumBounceHeight,
                            gravity,
                            bounceBoostFactor
                        )
                    }
                }

                minPen == penTop -> {
                    if (ball.velocityY >= 0f) {
                        ball.y = obstacle.top - ball.radius
                        ball.velocityY = -abs(ball.velocityY).coerceAtLeast(gravity * 0.12f)
                    }
                }

                minPen == penLeft -> {
                    ball.x = obstacle.left - ball.radius
                    ball.velocityX = -abs(ball.velocityX)
                }

                minPen == penRight -> {
                    ball.x = obstacle.right + ball.radius
                    ball.velocityX = abs(ball.velocityX)
                }
            }
            return true
        }

        when {
            minPen == penTop -> {
                if (ball.velocityY >= 0f) {
                    ball.y = obstacle.top - ball.radius
                    ball.velocityY = ball.topBounceVelocity(minimumBounceHeight, gravity, bounceBoostFactor)
                }
            }

            minPen == penBottom -> {
                if (ball.velocityY <= 0f) {
                    ball.y = obstacle.bottom + ball.radius
                    ball.velocityY = abs(ball.velocityY).coerceAtLeast(gravity * 0.12f)
                }
            }

            minPen == penLeft -> {
                ball.x = obstacle.left - ball.radius
                ball.velocityX = -abs(ball.velocityX)
            }

            minPen == penRight -> {
                ball.x = obstacle.right + ball.radius
                ball.velocityX = abs(ball.velocityX)
            }
        }
        return true
    }

    /**
     * This is an axis-aligned box overlap with strict inequalities, so boxes that only share an
     * edge do not overlap.
     */
    private fun intersects(player: Player, pickupBounds: RectF, groundTop: Float): Boolean {
        val hw = player.collisionHalfWidth()
        val h = player.collisionHeight()
        val playerLeft = player.centerX - hw
        val playerBottom = resolvedPlayerBottom(player, groundTop)
        val playerRight = player.centerX + hw
        return playerLeft < pickupBounds.right &&
            playerRight > pickupBounds.left &&
            (playerBottom - h) < pickupBounds.bottom &&
            playerBottom > pickupBounds.top
    }

    /**
     * Projects the ball centre onto the segment from origin to tip, clamps the projection to the
     * segment, and compares the distance with the radius. Example: origin (100, 800), tip (100,
     * 400), ball (130, 500) radius 40 gives t = 120000 / 160000 = 0.75. The closest point is (100,
     * 500) and 900 ≤ 1600, so it is a hit.
     */
    fun intersects(harpoon: Harpoon, ball: Ball, groundTop: Float): Boolean {
        // Detecta si el arpon (linea recta) toca la esfera.
        val ax = harpoon.originX
        val ay = harpoon.originY
        val bx = harpoon.x
        val by = harpoon.y
        val vx = bx - ax
        val vy = by - ay
        val lengthSquared = vx * vx + vy * vy
        // A zero-length harpoon uses t = 0, which avoids dividing by zero and reduces the test to
        // distance from the origin.
        val t = if (lengthSquared <= 0f) 0f else (((ball.x - ax) * vx + (ball.y - ay) * vy) / lengthSquared).coerceIn(0f, 1f)
        val closestX = ax + vx * t
        val closestY = ay + vy * t
        val dx = closestX - ball.x
        val dy = closestY - ball.y
        return dx * dx + dy * dy <= ball.radius * ball.radius
    }

    /**
     * The pickup is treated as a circle centred on its box with the half-diagonal as radius. That
     * circle encloses the box, so points just outside the box's sides can still count as hits.
     */
    fun intersects(harpoon: Harpoon, pickup: Pickup, groundTop: Float): Boolean {
        // Distancia punto-segmento simplificada al centro del pickup.
        val bounds = pickup.bounds()
        val pickupCenterX = bounds.centerX()
        val pickupCenterY = bounds.centerY()
        // For example, a 40 × 30 box gives a half-diagonal of 25.
        val pickupHalfDiagonal = sqrt(bounds.width() * bounds.width() + bounds.height() * bounds.height()) * 0.5f
        val ax = harpoon.originX
        val ay = harpoon.originY
        val bx = harpoon.x
        val by = harpoon.y
        val vx = bx - ax
        val vy = by - ay
        val lengthSquared = vx * vx + vy * vy
        val t = if (lengthSquared <= 0f) 0f else (((pickupCenterX - ax) * vx + (pickupCenterY - ay) * vy) / lengthSquared).coerceIn(0f, 1f)
        val closestX = ax + vx * t
        val closestY = ay + vy * t
        val dx = closestX - pickupCenterX
        val dy = closestY - pickupCenterY
        return dx * dx + dy * dy <= pickupHalfDiagonal * pickupHalfDiagonal
    }

    /** El jugador está en la franja de la escala. */
    fun isPlayerNearLadder(player: Player, ladder: Ladder, groundTop: Float): Boolean {
        // The player's band is narrowed to centerX ± 0.28 × width. The ladder is widened by 0.12 ×
        // width per side, raised by 0.35 × height at the top and extended by
        // LADDER_BOTTOM_GAP_FACTOR × height at the bottom. All comparisons are inclusive.
        val playerBottom = resolvedPlayerBottom(player, groundTop)
        val playerLeft = player.centerX - player.width * 0.28f
        val playerRight = player.centerX + player.width * 0.28f
        val playerTop = playerBottom - player.height

        // For example, a player 100 wide checks a 56-wide band against a ladder widened by 12 on
        // each side.
        val ladderLeft = ladder.x - player.width * 0.12f
        val ladderRight = ladder.x + ladder.width + player.width * 0.12f
        val ladderTop = ladder.y - player.height * 0.35f
        val ladderBottom = ladder.y + ladder.height + player.height * GameConfig.LADDER_BOTTOM_GAP_FACTOR

        return playerRight >= ladderLeft &&
            playerLeft <= ladderRight &&
            playerBottom >= ladderTop &&
            playerTop <= ladderBottom
    }

    /**
     * Franja X del héroe sobre la escala + cercanía a extremo superior/inferior.
     * Usa el pie del héroe (no el centro).
     */
    fun ladderZoneForPlayer(player: Player, ladder: Ladder, groundTop: Float): LadderZone {
        // Zones are judged from the foot (playerBottom). Horizontal overlap uses half of 0.34 ×
        // width on each side of centerX.
        val playerBottom = resolvedPlayerBottom(player, groundTop)
        val playerX = player.centerX
        val horizontalReach = player.width * 0.34f
        // The end window is at least 8: a player 40 tall gets 8 (not 7.2), one 100 tall gets 18.
        val endReach = max(8f, player.height * 0.18f)

        val overlapsLadderX =
            playerX + horizontalReach * 0.5f >= ladder.x &&
                playerX - horizontalReach * 0.5f <= ladder.x + ladder.width
        if (!overlapsLadderX) return LadderZone.NONE

        // TOP is tested before BOTTOM, so on a ladder no taller than twice endReach, where both
        // windows overlap, TOP wins.
        val nearTop =
            playerBottom >= ladder.y - endReach &&
                playerBottom <= ladder.y + endReach
        if (nearTop) return LadderZone.TOP

        val nearBottom =
            playerBottom >= ladder.y + ladder.height - endReach &&
                playerBottom <= ladder.y + ladder.height + endReach
        if (nearBottom) return LadderZone.BOTTOM

        // MIDDLE applies only to a foot strictly between the two end windows. A foot beyond both
        // windows and outside the ladder's span gives NONE.
        val inLadderSpan =
            playerBottom <= ladder.y + ladder.height &&
                playerBottom >= ladder.y
        return if (inLadderSpan) LadderZone.MIDDLE else LadderZone.NONE
    }
}
