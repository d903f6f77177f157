/*
 * A static background shape whose type picks one of three drawings inside its x, y, width, height
 * box. Each drawing layers basePaint and accentPaint.
 */
package com.velvirio.pangrenovado.game.entities

import android.graphics.Canvas
import android.graphics.Paint

data class SceneDecoration(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val type: DecorationType
) {
    fun draw(canvas: Canvas, basePaint: Paint, accentPaint: Paint) {
        when (type) {
            DecorationType.WINDOW -> {
                // Rounded pane with a centred cross that divides it into four panes, inset 8 units
                // from each edge.
                canvas.drawRoundRect(x, y, x + width, y + height, 18f, 18f, basePaint)
                canvas.drawLine(x + width * 0.5f, y + 8f, x + width * 0.5f, y + height - 8f, accentPaint)
                canvas.drawLine(x + 8f, y + height * 0.5f, x + width - 8f, y + height * 0.5f, accentPaint)
            }

            DecorationType.COLUMN -> {
                // The shaft spans the middle 64% of the width; the full-width caps take the top
                // and bottom 10%.
                canvas.drawRect(x + width * 0.18f, y, x + width * 0.82f, y + height, basePaint)
                canvas.drawRect(x, y, x + width, y + height * 0.1f, accentPaint)
                canvas.drawRect(x, y + height * 0.9f, x + width, y + height, accentPaint)
            }

            DecorationType.BANNER -> {
                // Accent header bar over the top 18%, with a narrower cloth hanging below it.
                canvas.drawRect(x, y, x + width, y + height * 0.18f, accentPaint)
                canvas.drawRect(x + width * 0.12f, y + height * 0.18f, x + width * 0.88f, y + height, basePaint)
            }
        }
    }
}
