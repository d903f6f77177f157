/*
 * Gives each core type a hit count: TRIANGLE and SHIELDED need 2, the others 1.
 */
package com.velvirio.pangrenovado.game.entities

enum class BallCoreType(val requiredHits: Int) {

    NONE(1),

    TRIANGLE(2),

    SHIELDED(2),

    BINARY(1),

    RHOMBUS(1),

    SUPREME_RHOMBUS(1),

    BLACK_RHOMBUS(1),

    BROOD(1),

    MUTATOR(1)
}
