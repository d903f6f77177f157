/*
 * Declares a singleton object with no members or behavior.
 */
package com.velvirio.pangrenovado.game.entities

object FrozenOverlay
