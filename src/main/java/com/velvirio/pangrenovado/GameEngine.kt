/*
 * Runs the state of a ball-popping harpoon game. startGame resets the lists and places one level-3
 * ball. After that the caller calls update every frame with the elapsed seconds and the screen
 * size, and calls movePlayer and fire from input. update steps bullets, then balls, then
 * power-ups, and only while status is RUNNING. Balls are tested against the bullets just moved: a
 * hit ball splits, may drop a power-up, and a ball touching the player can cost a life. The lists
 * are Compose snapshot state, and player is replaced by copies so observers see each change.
 */
package com.velvirio.pangrenovado

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import kotlin.random.Random

class GameEngine {
    var status by mutableStateOf(GameStatus.START)
    var player by mutableStateOf(Player())
    val balls = mutableStateListOf<Ball>()
    val bullets = mutableStateListOf<Bullet>()
    val powerUps = mutableStateListOf<PowerUp>()

    /**
     * Kept from the last startGame or update with a nonzero width, so fire can find the floor
     * without a size argument.
     */
    private var lastScreenSize = Size.Zero

    // Constantes de física
    private val gravity = 800f
    private val ballHorizontalSpeed = 300f
    private val playerSpeed = 900f
    private val stickyTimeLimit = 2.0f // Tiempo en segundos que se queda el arpón pegado

    fun startGame(screenSize: Size) {
        // A zero-width size, such as before the first layout, leaves the game untouched.
        if (screenSize.width == 0f) return
        
        lastScreenSize = screenSize
        balls.clear()
        bullets.clear()
        powerUps.clear()
        // On a 1000 by 2000 screen this gives x 500, width 80 and height 300. The ball starts at
        // (200, 400) with radius 50 and moves right at 300.
        player = Player(x = screenSize.width / 2, width = screenSize.width * 0.08f, height = screenSize.height * 0.15f)
        balls.add(Ball(Offset(screenSize.width * 0.2f, screenSize.height * 0.2f), Offset(ballHorizontalSpeed, 0f), screenSize.width * 0.05f, 3))
        status = GameStatus.RUNNING
    }

    fun update(dt: Float, screenSize: Size) {
        if (screenSize.width == 0f) return
        lastScreenSize = screenSize
        // The size is stored before the status check, so it stays current even when nothing moves.
        if (status != GameStatus.RUNNING) return

        // Bullets move first, so the ball collisions test against this frame's harpoon tips.
        updateBullets(dt)
        updateBalls(dt, screenSize)
        updatePowerUps(dt, screenSize)
    }

    private fun updateBullets(dt: Float) {
        val bulletsToRemove = mutableListOf<Int>()

        bullets.forEachIndexed { index, bullet ->
            if (bullet.isActive) {
                // A bullet stuck at the ceiling stays active until its timer reaches
                // stickyTimeLimit, so it still counts against the limit in fire.
                if (bullet.isSticky && bullet.position.y <= 0f) {
                    // Lógica de arpón pegado: cuenta el tiempo que lleva en el techo
                    val newTime = bullet.stickyTimer + dt
                    if (newTime >= stickyTimeLimit) {
                        bulletsToRemove.add(index)
                    } else {
                        bullets[index] = bullet.copy(stickyTimer = newTime)
                    }
                } else {
                    // Movimiento hacia arriba
                    val newY = bullet.position.y - (bullet.speed * dt)
                    
                    if (newY <= 0f) {
                        // Si es arpón pegado, se clava en el techo
                        if (player.currentWeapon == WeaponType.STICKY_HARPOON) {
                            bullets[index] = bullet.copy(position = bullet.position.copy(y = 0f), isSticky = true)
                        } else {
                            bulletsToRemove.add(index)
                        }
                    } else {
                        bullets[index] = bullet.copy(position = bullet.position.copy(y = newY))
                    }
                }
            }
        }
        // Indices are removed highest first, so each removal leaves the remaining indices valid.
        bulletsToRemove.sortedDescending().forEach { bullets.removeAt(it) }
    }

    private fun updateBalls(dt: Float, screenSize: Size) {
        val ballsToRemove = mutableListOf<Ball>()
        val newBalls = mutableListOf<Ball>()
        
        // The floor sits 100 px above the bottom edge. The player, bullets and power-ups use the
        // same line.
        val groundY = screenSize.height - 100f

        balls.forEach { ball ->
            var vY = ball.velocity.y + gravity * dt
            // Gravity is added to the velocity before the position uses it. With dt 0.016 a ball
            // at rest gains 12.8 px/s and moves down about 0.2 px.
            var posX = ball.position.x + ball.velocity.x * dt
            var posY = ball.position.y + vY * dt

            // Touching a side wall clamps the ball inside the screen and sets the horizontal speed
            // away from that wall.
            if (posX - ball.radius < 0) {
                posX = ball.radius
                ball.velocity = ball.velocity.copy(x = ballHorizontalSpeed)
            } else if (posX + ball.radius > screenSize.width) {
                posX = screenSize.width - ball.radius
                ball.velocity = ball.velocity.copy(x = -ballHorizontalSpeed)
            }

            // A floor bounce sets a fixed upward speed instead of reflecting the fall, so every
            // bounce reaches the same height, v squared over 2 times gravity. That is about 756 px
            // for level 3, 506 for level 2 and 306 for level 1.
            if (posY + ball.radius > groundY) {
                posY = groundY - ball.radius
                // Rebotes según nivel (más grande rebota más alto)
                vY = when(ball.level) {
                    3 -> -1100f 
                    2 -> -900f  
                    else -> -700f
                }
            }
            
            // At the ceiling the vertical speed is set to zero, so the ball falls straight back.
            if (posY - ball.radius < 0) {
                posY = ball.radius
                vY = 0f
            }

            ball.position = Offset(posX, posY)
            ball.velocity = ball.velocity.copy(y = vY)

            // Colisiones
            bullets.forEachIndexed { bIndex, bullet ->
                if (bullet.isActive && ball !in ballsToRemove && isColliding(bullet, ball, groundY)) {
                    // The ball !in ballsToRemove test lets only one bullet pop a ball per frame.
                    // The spent bullet is deactivated here and dropped after the loop.
                    bullets[bIndex] = bullet.copy(isActive = false)
                    ballsToRemove.add(ball)
                    // Score grows by 10 per level, so a level-3 ball gives 30.
                    player = player.copy(score = player.score + ball.level * 10)
                    
                    // PROBABILIDAD DE POWER-UP AL EXPLOTAR
                    if (Random.nextFloat() < 0.15f) { // 15% de chance
                        spawnPowerUp(ball.position)
                    }

                    // Each child is a copy at the popped ball's position with 0.7 of its radius,
                    // so 50 becomes 35, then 24.5. The two children launch upward at 800 in
                    // opposite directions. They join balls after the loop, so they are not moved
                    // or tested this frame.
                    if (ball.level > 1) {
                        val smallerRadius = ball.radius * 0.7f
                        newBalls.add(ball.copy(
                            velocity = Offset(ballHorizontalSpeed, -800f),
                            radius = smallerRadius,
                            level = ball.level - 1
                        ))
                        newBalls.add(ball.copy(
                            velocity = Offset(-ballHorizontalSpeed, -800f),
                            radius = smallerRadius,
                            level = ball.level - 1
                        ))
                    }
                }
            }

            // Every ball is tested against the player each frame, popped or not.
            if (isPlayerHit(player, ball, screenSize)) {
                handlePlayerHit()
            }
        }

        balls.removeAll(ballsToRemove)
        balls.addAll(newBalls)
        bullets.removeAll { !it.isActive }

        // Only a RUNNING game becomes WIN, so a GAME_OVER set in this frame is kept.
        if (balls.isEmpty() && status == GameStatus.RUNNING) status = GameStatus.WIN
    }

    private fun updatePowerUps(dt: Float, screenSize: Size) {
        val powerUpsToRemove = mutableListOf<Int>()
        val groundY = screenSize.height - 100f

        powerUps.forEachIndexed { index, pu ->
            val newY = pu.position.y + pu.velocityY * dt
            val updatedPu = pu.copy(position = pu.position.copy(y = newY))
            // The moved copy is written back before the checks, so collection uses the new
            // position.
            powerUps[index] = updatedPu

            // Colisión con el jugador
            if (isPowerUpCollected(player, updatedPu, screenSize)) {
                // Collection is checked before the floor, so a power-up caught below the floor
                // line still applies.
                applyPowerUp(updatedPu.type)
                powerUpsToRemove.add(index)
            } else if (updatedPu.position.y > groundY) {
                powerUpsToRemove.add(index)
            }
        }
        powerUpsToRemove.sortedDescending().forEach { powerUps.removeAt(it) }
    }

    private fun spawnPowerUp(position: Offset) {
        val types = PowerUpType.values()
        // Each PowerUpType value is equally likely.
        val type = types[Random.nextInt(types.size)]
        powerUps.add(PowerUp(position, type))
    }

    private fun applyPowerUp(type: PowerUpType) {
        when (type) {
            // A weapon power-up replaces the current weapon, while extra life and shield add to
            // what the player already has.
            PowerUpType.WEAPON_DOUBLE -> player = player.copy(currentWeapon = WeaponType.DOUBLE_HARPOON)
            PowerUpType.WEAPON_STICKY -> player = player.copy(currentWeapon = WeaponType.STICKY_HARPOON)
            PowerUpType.EXTRA_LIFE -> player = player.copy(lives = player.lives + 1)
            PowerUpType.SHIELD -> player = player.copy(hasShield = true)
            PowerUpType.SLOW_TIME -> {}
        }
    }

    private fun handlePlayerHit() {
        // A shield absorbs one hit and, like a lost life, lifts the balls off the player.
        if (player.hasShield) {
            player = player.copy(hasShield = false)
            balls.forEach { it.position = it.position.copy(y = 50f) }
        } else {
            player = player.copy(lives = player.lives - 1)
            if (player.lives <= 0) {
                // The game stops here, because update returns early unless the status is RUNNING.
                status = GameStatus.GAME_OVER
            } else {
                balls.forEach { it.position = it.position.copy(y = 50f) }
            }
        }
    }

    private fun isColliding(bullet: Bullet, ball: Ball, floorY: Float): Boolean {
        // El arpón ocupa desde su punta hasta el suelo
        val bx = bullet.position.x
        val by = bullet.position.y
        // The harpoon is treated as a vertical segment at bx from its tip by down to floorY.
        // Clamping the ball's centre y into that span gives the nearest point. Example: a tip at
        // (210, 300) and a ball at (200, 400) with radius 50 give dx 10 and dy 0, and 100 < 2500,
        // so it is a hit.
        val py = ball.position.y.coerceIn(by, floorY)
        
        val dx = bx - ball.position.x
        val dy = py - ball.position.y
        return (dx * dx + dy * dy) < (ball.radius * ball.radius)
    }

    private fun isPlayerHit(player: Player, ball: Ball, screenSize: Size): Boolean {
        val playerTop = screenSize.height - 100f - player.height
        val playerBottom = screenSize.height - 100f
        val playerLeft = player.x - player.width / 2
        val playerRight = player.x + player.width / 2
        // Clamping the ball's centre into the player's rectangle, which rises height above the
        // floor line, gives its nearest point. It is a hit when that point is closer than the
        // radius.
        val cx = ball.position.x.coerceIn(playerLeft, playerRight)
        val cy = ball.position.y.coerceIn(playerTop, playerBottom)
        val dx = ball.position.x - cx
        val dy = ball.position.y - cy
        return (dx * dx + dy * dy) < (ball.radius * ball.radius)
    }

    private fun isPowerUpCollected(player: Player, pu: PowerUp, screenSize: Size): Boolean {
        // Simplificado: si está en el área del jugador
        val playerTop = screenSize.height - 100f - player.height
        val playerBottom = screenSize.height - 100f
        val playerLeft = player.x - player.width / 2
        val playerRight = player.x + player.width / 2
        
        // This is the same nearest-point test as isPlayerHit, using the power-up's radius.
        val cx = pu.position.x.coerceIn(playerLeft, playerRight)
        val cy = pu.position.y.coerceIn(playerTop, playerBottom)
        val dx = pu.position.x - cx
        val dy = pu.position.y - cy
        return (dx * dx + dy * dy) < (pu.radius * pu.radius)
    }

    fun movePlayer(direction: Float, dt: Float, screenWidth: Float) {
        // With direction 1 and dt 0.016 the player moves 14.4 px. The clamp keeps the whole body
        // on screen, so x stays from 40 to 960 for width 80 on a 1000-wide screen.
        player = player.copy(x = (player.x + direction * playerSpeed * dt).coerceIn(player.width / 2, screenWidth - player.width / 2))
    }

    fun fire() {
        // Double harpoon allows two active bullets at once, and every other weapon allows one.
        val maxBullets = when(player.currentWeapon) {
            WeaponType.DOUBLE_HARPOON -> 2
            else -> 1
        }
        if (bullets.count { it.isActive } < maxBullets) {
            // Las balas se disparan desde el suelo hacia arriba
            val groundY = lastScreenSize.height - 100f
            bullets.add(Bullet(Offset(player.x, groundY), true))
        }
    }
}
