/*
 * Stores player progress in a private SharedPreferences file: the unlocked level count, the chosen
 * checkpoint mode, and one saved run of level index, lives, checkpoint level and checkpoint mode.
 * Every write uses apply(), which updates the in-memory values at once and writes to disk in the
 * background. A saved run counts as present only while both its level and lives keys exist.
 * clearSavedRun and resetProgress remove all four run keys together.
 */
package com.velvirio.pangrenovado.game.progress

import android.content.Context
import android.content.SharedPreferences

class ProgressManager(context: Context) {
    data class SavedRun(
        val levelIndex: Int,
        val lives: Int,
        val checkpointLevelIndex: Int,
        val checkpointMode: CheckpointMode
    )

    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun unlockedLevelCount(): Int {
        /**
         * Defaults to 1 and is clamped to at least 1, so the first level stays available even when
         * the key is missing or holds zero or less.
         */
        val stored = preferences.getInt(KEY_UNLOCKED_LEVEL_COUNT, 1)
        return stored.coerceAtLeast(1)
    }

    fun unlockLevel(levelIndex: Int) {
        // The count is one past the index: finishing index 4 makes 5 levels available, and the
        // early return keeps the stored count from ever shrinking.
        val nextUnlockedCount = levelIndex + 1
        if (nextUnlockedCount <= unlockedLevelCount()) {
            return
        }
        preferences.edit()
            .putInt(KEY_UNLOCKED_LEVEL_COUNT, nextUnlockedCount)
            .apply()
    }

    /**
     * Unlike unlockLevel, this overwrites the count even when the new value is lower.
     */
    fun unlockAllLevels(totalLevelCount: Int) {
        preferences.edit()
            .putInt(KEY_UNLOCKED_LEVEL_COUNT, totalLevelCount.coerceAtLeast(1))
            .apply()
    }

    fun resetProgress() {
        preferences.edit()
            .putInt(KEY_UNLOCKED_LEVEL_COUNT, 1)
            .remove(KEY_SAVED_LEVEL_INDEX)
            .remove(KEY_SAVED_LIVES)
            .remove(KEY_SAVED_CHECKPOINT_LEVEL_INDEX)
            .remove(KEY_SAVED_CHECKPOINT_MODE)
            .apply()
    }

    /**
     * Values are clamped before saving: negative indices become 0 and lives below 1 become 1. The
     * mode is stored by its enum name.
     */
    fun saveRun(levelIndex: Int, lives: Int, checkpointLevelIndex: Int, checkpointMode: CheckpointMode) {
        preferences.edit()
            .putInt(KEY_SAVED_LEVEL_INDEX, levelIndex.coerceAtLeast(0))
            .putInt(KEY_SAVED_LIVES, lives.coerceAtLeast(1))
            .putInt(KEY_SAVED_CHECKPOINT_LEVEL_INDEX, checkpointLevelIndex.coerceAtLeast(0))
            .putString(KEY_SAVED_CHECKPOINT_MODE, checkpointMode.name)
            .apply()
    }

    /**
     * Missing checkpoint keys fall back to level index 0 and EVERY_10.
     */
    fun loadRun(): SavedRun? {
        if (!hasSavedRun()) {
            return null
        }
        return SavedRun(
            levelIndex = preferences.getInt(KEY_SAVED_LEVEL_INDEX, 0),
            lives = preferences.getInt(KEY_SAVED_LIVES, 1).coerceAtLeast(1),
            checkpointLevelIndex = preferences.getInt(KEY_SAVED_CHECKPOINT_LEVEL_INDEX, 0),
            checkpointMode = loadCheckpointMode(KEY_SAVED_CHECKPOINT_MODE, CheckpointMode.EVERY_10)
        )
    }

    fun hasSavedRun(): Boolean =
        preferences.contains(KEY_SAVED_LEVEL_INDEX) && preferences.contains(KEY_SAVED_LIVES)

    fun clearSavedRun() {
        preferences.edit()
            .remove(KEY_SAVED_LEVEL_INDEX)
            .remove(KEY_SAVED_LIVES)
            .remove(KEY_SAVED_CHECKPOINT_LEVEL_INDEX)
            .remove(KEY_SAVED_CHECKPOINT_MODE)
            .apply()
    }

    fun selectedCheckpointMode(): CheckpointMode =
        loadCheckpointMode(KEY_SELECTED_CHECKPOINT_MODE, CheckpointMode.EVERY_10)

    fun setSelectedCheckpointMode(mode: CheckpointMode) {
        preferences.edit().putString(KEY_SELECTED_CHECKPOINT_MODE, mode.name).apply()
    }

    /**
     * The stored name is matched against the enum entries, so a missing key or an unrecognised
     * name yields the fallback instead of throwing.
     */
    private fun loadCheckpointMode(key: String, fallback: CheckpointMode): CheckpointMode {
        val value = preferences.getString(key, fallback.name) ?: fallback.name
        return CheckpointMode.entries.firstOrNull { it.name == value } ?: fallback
    }

    companion object {
        private const val PREFS_NAME = "pang_progress"
        private const val KEY_UNLOCKED_LEVEL_COUNT = "unlocked_level_count"
        private const val KEY_SELECTED_CHECKPOINT_MODE = "selected_checkpoint_mode"
        private const val KEY_SAVED_LEVEL_INDEX = "saved_level_index"
        private const val KEY_SAVED_LIVES = "saved_lives"
        private const val KEY_SAVED_CHECKPOINT_LEVEL_INDEX = "saved_checkpoint_level_index"
        private const val KEY_SAVED_CHECKPOINT_MODE = "saved_checkpoint_mode"
    }
}
