/*
 * Platform categories; Platform stores this value without reading it.
 */
package com.velvirio.pangrenovado.game.entities

enum class PlatformType {
    SOLID,
    BREAKABLE,
    SUMMONER
}
