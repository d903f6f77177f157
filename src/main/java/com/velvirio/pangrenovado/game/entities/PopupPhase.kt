package com.velvirio.pangrenovado.game.entities

/**
 * The phases of a popup obstacle, used by Obstacle.
 */
enum class PopupPhase {
    WAITING_HIDDEN,
    EMERGING,
    ACTIVE,
    RETRACTING
}
