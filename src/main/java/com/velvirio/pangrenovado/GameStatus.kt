/*
 * Lists the phases of a game; update only advances RUNNING.
 */
package com.velvirio.pangrenovado

enum class GameStatus { START, RUNNING, GAME_OVER, WIN }
