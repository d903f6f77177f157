package com.velvirio.pangrenovado.game.entities

/**
 * Because this is private, only code in this file can use these phases.
 */
private enum class PopupPhase {
    WAITING_HIDDEN,
    EMERGING,
    ACTIVE,
    RETRACTING
}
