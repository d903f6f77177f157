/*
 * Holds the held direction flags and a count of pending fire taps for the game to read.
 */
package com.velvirio.pangrenovado.game.input

data class InputState(
    var movingLeft: Boolean = false,
    var movingRight: Boolean = false,
    var climbingUp: Boolean = false,
    var climbingDown: Boolean = false,
    private var fireTapCount: Int = 0,
) {
    /**
     * Opposite flags held together cancel out to 0; -1 means left and 1 means right.
     */
    fun horizontalDirection(): Int {
        return when {
            movingLeft && !movingRight -> -1
            movingRight && !movingLeft -> 1
            else -> 0
        }
    }

    fun verticalDirection(): Int {
        return when {
            climbingUp && !climbingDown -> -1
            climbingDown && !climbingUp -> 1
            else -> 0
        }
    }

    fun queueFireTap() {
        fireTapCount += 1
    }

    /**
     * Each queued tap is consumed once, so several taps between reads each fire separately.
     */
    fun consumeFireTap(): Boolean {
        if (fireTapCount <= 0) return false
        fireTapCount -= 1
        return true
    }

    fun clearFire() {
        fireTapCount = 0
    }
}
