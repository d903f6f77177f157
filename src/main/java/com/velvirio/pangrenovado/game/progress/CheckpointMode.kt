/*
 * Lists the restart rules a player can choose for losing all lives, each with Spanish display
 * text.
 */
package com.velvirio.pangrenovado.game.progress

enum class CheckpointMode(val title: String, val description: String) {
    RESET_LEVEL_1("Nivel 1", "Si pierdes todas las vidas, vuelves al Nivel 1."),
    EVERY_5("Cada 5", "Si pierdes, vuelves al ultimo checkpoint de 5 niveles."),
    EVERY_10("Cada 10", "Si pierdes, vuelves al ultimo checkpoint de 10 niveles.")
}
