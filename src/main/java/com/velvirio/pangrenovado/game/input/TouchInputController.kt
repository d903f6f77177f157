/*
 * Turns Android touch events into GameWorld actions and InputState changes. A new pointer is
 * routed by screen region in a fixed order: pause control, fire control, weapon control, then the
 * floating movement stick area. The ids of the pointers driving the stick and the fire control are
 * kept so later move and lift events reach the right control. A full release or cancel drops both
 * pointers at once, while lifting one of several pointers releases only its own control.
 */
package com.velvirio.pangrenovado.game.input

import android.view.MotionEvent
import com.velvirio.pangrenovado.game.core.GameState
import com.velvirio.pangrenovado.game.core.GameWorld

class TouchInputController(private val gameWorld: GameWorld) {
    private var firePointerId: Int? = null

    private var movementPointerId: Int? = null

    /**
     * Always reports the event as handled.
     */
    fun handleTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_POINTER_DOWN,
            -> handlePointerDown(event)

            MotionEvent.ACTION_MOVE -> handlePointerMove(event)
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            -> releaseAllControls()

            MotionEvent.ACTION_POINTER_UP -> {
                // actionIndex identifies the pointer that lifted; the remaining pointers keep
                // their controls.
                val pointerId = event.getPointerId(event.actionIndex)
                handlePointerUp(pointerId)
            }
        }
        return true
    }

    fun releaseAllControls() {
        movementPointerId = null
        firePointerId = null
        gameWorld.clearMovementInput()
    }

    private fun handlePointerDown(event: MotionEvent) {
        // On the start and game-over screens any touch just triggers the primary action, and no
        // control is engaged.
        if (gameWorld.state == GameState.START || gameWorld.state == GameState.GAME_OVER) {
            gameWorld.handlePrimaryAction()
            releaseAllControls()
            return
        }

        val pointerIndex = event.actionIndex
        val pointerId = event.getPointerId(pointerIndex)
        val x = event.getX(pointerIndex)
        val y = event.getY(pointerIndex)

        // Checked before the paused branch so that the same control can also resume the game.
        if (gameWorld.isInsidePauseControl(x, y)) {
            when (gameWorld.state) {
                GameState.RUNNING -> gameWorld.pauseGame()
                GameState.PAUSED -> gameWorld.resumeGame()
                else -> Unit
            }
            releaseAllControls()
            return
        }

        // While paused, touches outside the pause control are ignored.
        if (gameWorld.state == GameState.PAUSED) {
            releaseAllControls()
            return
        }

        if (gameWorld.isInsideFireControl(x, y)) {
            // One tap is queued per press; holding the finger down does not queue more.
            firePointerId = pointerId
            gameWorld.inputState.queueFireTap()
            return
        }

        if (gameWorld.isInsideWeaponControl(x, y)) {
            gameWorld.cycleWeapon()
            return
        }

        if (gameWorld.isInsideMovementActivationArea(x, y)) {
            // The stick is started and then updated at the same point, so the direction flags are
            // set at once.
            gameWorld.startFloatingMovementStick(x, y)
            movementPointerId = pointerId
            gameWorld.updateFloatingMovementStick(x, y)
            updateStickInput(x, y)
        }
    }

    private fun handlePointerMove(event: MotionEvent) {
        // ACTION_MOVE carries every active pointer, so each one is checked against the tracked
        // ids.
        for (pointerIndex in 0 until event.pointerCount) {
            val pointerId = event.getPointerId(pointerIndex)
            val x = event.getX(pointerIndex)
            val y = event.getY(pointerIndex)

            if (movementPointerId != null && pointerId == movementPointerId) {
                gameWorld.updateFloatingMovementStick(x, y)
                updateStickInput(x, y)
            }

            // Sliding the fire finger off the fire control stops tracking it.
            if (firePointerId != null && pointerId == firePointerId && !gameWorld.isInsideFireControl(x, y)) {
                firePointerId = null
            }
        }
    }

    private fun handlePointerUp(pointerId: Int) {
        if (movementPointerId != null && pointerId == movementPointerId) {
            // Clears all four direction flags and hides the stick, so the player stops when the
            // stick finger lifts.
            movementPointerId = null
            gameWorld.inputState.movingRight = false
            gameWorld.inputState.movingLeft = false
            gameWorld.inputState.climbingUp = false
            gameWorld.inputState.climbingDown = false
            gameWorld.hideFloatingMovementStick()
        }

        if (firePointerId != null && pointerId == firePointerId) {
            firePointerId = null
        }
    }

    private fun updateStickInput(x: Float, y: Float) {
        // Each axis maps -1 and 1 to one flag and anything else to neither, so opposite flags are
        // never both set here.
        when (gameWorld.movementDirectionFor(x, y)) {
            -1 -> gameWorld.inputState.apply {
                movingLeft = true
                movingRight = false
            }

            1 -> gameWorld.inputState.apply {
                movingLeft = false
                movingRight = true
            }

            else -> gameWorld.inputState.apply {
                movingLeft = false
                movingRight = false
            }
        }

        when (gameWorld.movementVerticalDirectionFor(x, y)) {
            -1 -> gameWorld.inputState.apply {
                climbingUp = true
                climbingDown = false
            }

            1 -> gameWorld.inputState.apply {
                climbingUp = false
                climbingDown = true
            }

            else -> gameWorld.inputState.apply {
                climbingUp = false
                climbingDown = false
            }
        }
    }
}
