/*
 * Checks ProgressManager against the preferences file the tests expect it to use, writing bad
 * values straight into that file and reading them back through the manager. The three tests cover
 * the unlocked level count, the saved run with its clamping and fallbacks, and the selected
 * checkpoint mode, which must survive a progress reset.
 */
package com.velvirio.pangrenovado.game.progress

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProgressManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val progress = ProgressManager(context)
    /**
     * Opened under the file name the tests expect the manager to use, so that values it would
     * never write itself can be planted behind its back.
     */
    private val preferences = context.getSharedPreferences("pang_progress", Context.MODE_PRIVATE)

    @Test
    fun unlocksOnlyRaiseTheCountWhileUnlockAllOverwritesIt() {
        // A stored -4 reads back as 1, so the count never drops below one; unlockLevel(4) then
        // gives 5, which treats the argument as a zero-based index, and the later unlockLevel(2)
        // does not lower it.
        preferences.edit().putInt("unlocked_level_count", -4).commit()
        assertEquals(1, progress.unlockedLevelCount())
        progress.unlockLevel(4)
        progress.unlockLevel(2)
        assertEquals(5, progress.unlockedLevelCount())
        // unlockAllLevels sets the count outright, even downward from 5 to 3, and 0 is still
        // floored to 1.
        progress.unlockAllLevels(3)
        assertEquals(3, progress.unlockedLevelCount())
        progress.unlockAllLevels(0)
        assertEquals(1, progress.unlockedLevelCount())
    }

    @Test
    fun savedRunIsClampedLoadedAndCleared() {
        assertNull(progress.loadRun())
        progress.saveRun(levelIndex = -2, lives = 0, checkpointLevelIndex = -1, checkpointMode = CheckpointMode.EVERY_5)
        assertTrue(progress.hasSavedRun())
        // The read-back shows level -2 as 0, lives 0 as 1 and checkpoint -1 as 0, while the mode
        // is kept as given.
        assertEquals(ProgressManager.SavedRun(0, 1, 0, CheckpointMode.EVERY_5), progress.loadRun())

        // An unrecognised mode name reads as EVERY_10, and a missing checkpoint index reads as 0.
        preferences.edit().putString("saved_checkpoint_mode", "THREE_LIVES").remove("saved_checkpoint_level_index").commit()
        assertEquals(ProgressManager.SavedRun(0, 1, 0, CheckpointMode.EVERY_10), progress.loadRun())

        progress.clearSavedRun()
        assertFalse(progress.hasSavedRun())
    }

    @Test
    fun resetKeepsTheSelectedModeAndUnknownModesFallBack() {
        assertEquals(CheckpointMode.EVERY_10, progress.selectedCheckpointMode())
        progress.setSelectedCheckpointMode(CheckpointMode.RESET_LEVEL_1)
        progress.unlockLevel(6)
        progress.saveRun(3, 2, 0, CheckpointMode.EVERY_5)
        progress.resetProgress()
        assertEquals(1, progress.unlockedLevelCount())
        assertNull(progress.loadRun())
        assertEquals(CheckpointMode.RESET_LEVEL_1, progress.selectedCheckpointMode())

        // EVERY_3 is not accepted as a mode, so the reading falls back to EVERY_10, the same value
        // seen before any mode was chosen.
        preferences.edit().putString("selected_checkpoint_mode", "EVERY_3").commit()
        assertEquals(CheckpointMode.EVERY_10, progress.selectedCheckpointMode())
    }
}
