package com.milevex.cloudmanager.ui.files

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A horizontal bar filled from the left by the current count out of 100 (a score).
 */
class ProgressViewTest @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var currentCount = 0f
    private val rect = RectF()
    private val backPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FFEBF1F5") }
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#5B76D8") }

    fun setCurrentCount(currentCount: Float) {
        this.currentCount = Math.max(0f, Math.min(currentCount, MAX))
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = height / 2f
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, backPaint)
        rect.right = width * currentCount / MAX
        canvas.drawRoundRect(rect, radius, radius, barPaint)
    }

    companion object {
        private const val MAX = 100f
    }
}
