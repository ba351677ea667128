package io.valdara.videotomp3.spans

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.TextPaint
import android.text.style.ReplacementSpan

import androidx.core.content.ContextCompat

import io.valdara.videotomp3.R

/**
 * Draws its glyph in white, centred on a filled circle of the action colour as high as the font,
 * both moved up or down by the Y adjustment (in dp).
 */
class CircleBackgroundSpan(context: Context) : ReplacementSpan() {

    private val density = context.resources.displayMetrics.density
    private val circleColor = ContextCompat.getColor(context, R.color.action)
    private var yAdjustment = 0f

    fun setYAdjustment(dy: Float) {
        yAdjustment = dy * density
    }

    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        return (paint.descent() - paint.ascent()).toInt()
    }

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {

        val size = getSize(paint, text, start, end, null)
        val baseline = y + ((paint as? TextPaint)?.baselineShift ?: 0) + yAdjustment
        val centerY = baseline + (paint.ascent() + paint.descent()) / 2
        val color = paint.color
        paint.color = circleColor
        canvas.drawCircle(x + size / 2f, centerY, size / 2f, paint)
        paint.color = Color.WHITE
        canvas.drawText(text, start, end, x + (size - paint.measureText(text, start, end)) / 2, baseline, paint)
        paint.color = color
    }
}
