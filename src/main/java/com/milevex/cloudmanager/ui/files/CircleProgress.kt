/*
 * Draws a score ring: a full track circle, then a round-capped arc sweeping clockwise from the top
 * in proportion to value out of 100, with the rounded value and the unit text centred inside;
 * setting either property redraws at once.
 */
package com.milevex.cloudmanager.ui.files

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A ring that fills clockwise from the top by value out of 100 (a model's score), with the value
 * in the middle and unit (the model's name) below it.
 */
class CircleProgress @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var unit: String = ""
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Not clamped here: onDraw clamps only the arc, so 123.6 draws a full ring with the text 124,
     * and -5 draws no arc with the text -5.
     */
    var value: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    private val density = resources.displayMetrics.density
    private val ringWidth = 8 * density
    private val oval = RectF()
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = ringWidth
        color = Color.parseColor("#FFEBF1F5")
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = ringWidth
        strokeCap = Paint.Cap.ROUND
        color = Color.parseColor("#5B76D8")
    }
    private val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 22 * density
        color = Color.parseColor("#333333")
    }
    private val unitPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 12 * density
        color = Color.parseColor("#666666")
    }

    init {
        isClickable = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = Math.min(width, height).toFloat()
        // The ring fits the largest centred square, inset by half the stroke so the stroke stays
        // inside the view; at 200x150 px and density 2, ringWidth 16 gives left 33, top 8 and an
        // oval of 33..167 by 8..142.
        val left = (width - size) / 2 + ringWidth / 2
        val top = (height - size) / 2 + ringWidth / 2
        oval.set(left, top, left + size - ringWidth, top + size - ringWidth)
        canvas.drawArc(oval, 0f, 360f, false, trackPaint)
        // Drawing starts at -90 degrees, the top; value is clamped to 0..100 first, so 25 sweeps
        // 90 degrees.
        val sweep = 360f * Math.max(0f, Math.min(value, MAX)) / MAX
        canvas.drawArc(oval, -90f, sweep, false, progressPaint)
        val cx = width / 2f
        val cy = height / 2f
        // cy is the text baseline, so the number sits just above the centre and the unit one and a
        // half of its text sizes lower.
        canvas.drawText(Math.round(value).toString(), cx, cy, valuePaint)
        canvas.drawText(unit, cx, cy + unitPaint.textSize * 1.5f, unitPaint)
    }

    companion object {
        private const val MAX = 100f
    }
}
