/*
 * Tracks a cannon's firing state with timers. A cannon that has an activation event id stays
 * hidden until reveal is called. It then waits out its activation delay and may run for a limited
 * active time. Firing is also limited by a cooldown and a shot cap. Callers check canFire, fire,
 * then call markFired, and call update each frame to advance the timers.
 */
package com.velvirio.pangrenovado.game.entities

class Cannon(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val triggerId: String,
    val payloadType: CannonPayloadType,
    val directionX: Float,
    val directionY: Float,
    val cooldownSeconds: Float,
    activationDelaySeconds: Float = 0f,
    activeDurationSeconds: Float? = null,
    val maxShots: Int = Int.MAX_VALUE,
    val activationEventId: String? = null,
    val sequenceIndex: Int = 0,
    val effectDurationSeconds: Float? = null
) {
    var remainingCooldown = 0f
    var shotsFired = 0
    var remainingActivationDelay = activationDelaySeconds
    /**
     * A null value means the cannon has no time limit once active.
     */
    var remainingActiveDuration = activeDurationSeconds
    var isRevealed = activationEventId == null

    val centerX: Float
        get() = x + width * 0.5f

    val centerY: Float
        get() = y + height * 0.5f

    fun isActive(): Boolean {
        if (!isRevealed) return false
        if (remainingActivationDelay > 0f) return false
        if (shotsFired >= maxShots) return false
        // The active time counts as over only once it reaches exactly 0, because update clamps it
        // to 0.
        return remainingActiveDuration == null || remainingActiveDuration!! > 0f
    }

    fun reveal() {
        isRevealed = true
    }

    /**
     * Hidden cannons freeze all timers. On the frame the delay reaches 0, the active time also
     * drops by the whole frame, so a delay of 0.01 s with a 0.016 s frame also takes 0.016 s off
     * the active time.
     */
    fun update(deltaTime: Float) {
        if (!isRevealed) return
        if (remainingActivationDelay > 0f) {
            remainingActivationDelay -= deltaTime
            if (remainingActivationDelay < 0f) remainingActivationDelay = 0f
        }
        if (remainingCooldown > 0f) {
            remainingCooldown -= deltaTime
            if (remainingCooldown < 0f) remainingCooldown = 0f
        }
        if (remainingActivationDelay <= 0f && remainingActiveDuration != null) {
            remainingActiveDuration = (remainingActiveDuration!! - deltaTime).coerceAtLeast(0f)
        }
    }

    fun canFire(): Boolean = isActive() && remainingCooldown <= 0f

    /**
     * Does not check canFire itself, so calling it on a cannon that cannot fire still starts the
     * cooldown and counts a shot.
     */
    fun markFired() {
        remainingCooldown = cooldownSeconds
        shotsFired += 1
    }
}
