package io.valdara.videotomp3.spans

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Moves its glyph so that the glyph's ascent-to-descent box is centred in the font's full line
 * box, whatever the glyph's size.
 */
class CenterVerticalSpan : MetricAffectingSpan() {

    override fun updateDrawState(paint: TextPaint) {
        val metrics = paint.fontMetrics
        paint.baselineShift += ((metrics.top + metrics.bottom - metrics.ascent - metrics.descent) / 2).toInt()
    }

    override fun updateMeasureState(paint: TextPaint) {}
}
