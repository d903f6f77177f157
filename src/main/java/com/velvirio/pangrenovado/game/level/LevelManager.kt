package com.velvirio.pangrenovado.game.level

/**
 * Tracks which entry of [Levels.all] is being played. The index is clamped to the list, so a stale
 * or out-of-range index (for example from a saved run) never makes currentLevel throw.
 */
class LevelManager {
    private val levels: List<LevelDefinition> = Levels.all

    var currentLevelIndex: Int = 0
        set(value) {
            field = value.coerceIn(0, levels.lastIndex)
        }

    fun currentLevel(): LevelDefinition = levels[currentLevelIndex]

    /**
     * Returns false and leaves the index unchanged when the current level is the last one.
     */
    fun advanceToNextLevel(): Boolean {
        if (currentLevelIndex >= levels.lastIndex) return false
        currentLevelIndex += 1
        return true
    }

    fun resetToFirstLevel() {
        currentLevelIndex = 0
    }
}
