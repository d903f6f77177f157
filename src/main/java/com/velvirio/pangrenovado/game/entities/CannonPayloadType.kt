/*
 * Lists the payload kinds a Cannon holds in payloadType; the Cannon class never reads it.
 */
package com.velvirio.pangrenovado.game.entities

enum class CannonPayloadType {
    ULTRA_FAST_BALL,
    TRIANGLE_BALL,
    ULTRA_FAST_OR_TRIANGLE,
    HEART_PICKUP,
    HEART_RANDOM_PICKUP,
    TEMP_SHIELD_RANDOM_PICKUP,
    SHIELD_PICKUP,
    CLOCK_PICKUP,
    CLOCK_RANDOM_PICKUP,
    ANTI_GRAVITY_ALL_BALLS
}
