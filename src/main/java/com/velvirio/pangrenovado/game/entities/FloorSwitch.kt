/*
 * Tracks a floor switch's state with the same reveal, activation delay and active-time timers as
 * Cannon. Here a retrigger cooldown also makes the switch inactive while it runs. markTriggered
 * restarts that cooldown and moves sequenceIndex through a sequence whose length the caller
 * supplies. The left, right, top and bottom getters give the bounds from x, y, width and height.
 */
package com.velvirio.pangrenovado.game.entities

class FloorSwitch(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val triggerId: String,
    activationDelaySeconds: Float = 0f,
    activeDurationSeconds: Float? = null,
    val activationEventId: String? = null,
    val retriggerCooldownSeconds: Float = 0f
) {
    /**
     * This class never changes isPressed.
     */
    var isPressed = false
    var remainingRetriggerCooldown = 0f
    /**
     * Cycles through 0 up to sequenceCount-1, advanced only by markTriggered.
     */
    var sequenceIndex = 0
    var remainingActivationDelay = activationDelaySeconds
    var remainingActiveDuration = activeDurationSeconds
    var isRevealed = activationEventId == null

    val isActive: Boolean
        get() {
            if (!isRevealed) return false
            if (remainingActivationDelay > 0f) return false
            // Unlike Cannon, where the cooldown only blocks firing, here the cooldown makes the
            // switch inactive.
            if (remainingRetriggerCooldown > 0f) return false
            return remainingActiveDuration == null || remainingActiveDuration!! > 0f
        }

    val left: Float
        get() = x

    val right: Float
        get() = x + width

    val top: Float
        get() = y

    val bottom: Float
        get() = y + height

    fun reveal() {
        isRevealed = true
    }

    fun update(deltaTime: Float) {
        if (!isRevealed) return
        if (remainingActivationDelay > 0f) {
            remainingActivationDelay -= deltaTime
            if (remainingActivationDelay < 0f) remainingActivationDelay = 0f
        }
        if (remainingRetriggerCooldown > 0f) {
            remainingRetriggerCooldown -= deltaTime
            if (remainingRetriggerCooldown < 0f) remainingRetriggerCooldown = 0f
        }
        if (remainingActivationDelay <= 0f && remainingActiveDuration != null) {
            remainingActiveDuration = (remainingActiveDuration!! - deltaTime).coerceAtLeast(0f)
        }
    }

    /**
     * With sequenceCount 3, index 2 wraps to 0; a count of 1 or less leaves the index unchanged,
     * which also avoids a modulo by zero.
     */
    fun markTriggered(sequenceCount: Int) {
        remainingRetriggerCooldown = retriggerCooldownSeconds
        if (sequenceCount > 1) {
            sequenceIndex = (sequenceIndex + 1) % sequenceCount
        }
    }
}
