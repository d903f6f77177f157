/*
 * Lists the four states: START, RUNNING, PAUSED and GAME_OVER.
 */
package com.velvirio.pangrenovado.game.core

enum class GameState {
    START,
    RUNNING,
    PAUSED,
    GAME_OVER
}
