/*
 * Enumerates three decoration kinds as plain constants with no data.
 */
package com.velvirio.pangrenovado.game.entities

enum class DecorationType {
    WINDOW,
    COLUMN,
    BANNER
}
