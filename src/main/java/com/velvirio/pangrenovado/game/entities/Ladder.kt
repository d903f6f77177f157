/*
 * Fixed ladder rectangle that draws two rails at 20% and 80% of its width, with rungs from its top
 * edge spaced rungSpacing apart.
 */
package com.velvirio.pangrenovado.game.entities

import android.graphics.Canvas
import android.graphics.Paint

data class Ladder(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val rungSpacing: Float
) {
    fun draw(canvas: Canvas, railPaint: Paint, rungPaint: Paint) {
        val leftRail = x + width * 0.2f
        val rightRail = x + width * 0.8f
        canvas.drawLine(leftRail, y, leftRail, y + height, railPaint)
        canvas.drawLine(rightRail, y, rightRail, y + height, railPaint)

        var currentY = y
        // A rung lands on the bottom edge when the spacing divides the height: height 100 and
        // spacing 25 draw five rungs; rungSpacing must be positive for the loop to end.
        while (currentY <= y + height) {
            canvas.drawLine(leftRail, currentY, rightRail, currentY, rungPaint)
            currentY += rungSpacing
        }
    }
}
