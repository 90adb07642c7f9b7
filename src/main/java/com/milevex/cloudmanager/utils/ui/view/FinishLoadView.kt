/*
 * Draws a circular stroke that sweeps once and then traces a check or a cross, as an animated
 * end-of-loading mark. finishAnimator sets the result and the color, then starts a 500 ms linear
 * animator that writes progress from 0 to 100. The animator's listener turns the upper half of
 * that range into mAnimatorValue, redraws, and calls finishListener at the end. onDraw sweeps the
 * arc from progress and draws as much of the mark as mAnimatorValue gives, using paths built
 * lazily from the width.
 */
package com.milevex.cloudmanager.utils.ui.view

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.milevex.cloudmanager.R

class FinishLoadView : View {

    private val progressPaint: Paint by lazy {
        Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = 12f
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND

        }
    }

    // The first half of the animation draws the arc, the second half draws the mark
    private val progressAnimator: ObjectAnimator by lazy {
        ObjectAnimator.ofFloat(this, "progress", 0f, 100f).apply {
            duration = 500
            interpolator = LinearInterpolator()
            addUpdateListener {
                if (it.animatedValue.toString().toFloat() >= 50f) {
                    // Maps progress 50..100 onto 0..1: at progress 75 the value is (0.75 - 0.5) *
                    // 2 = 0.5, so half of the mark is drawn.
                    mAnimatorValue = (it.animatedValue.toString().toFloat() / 100 - 0.5f) * 2
                }
                // This is exactly 1 only when the animated value reaches 100, the end value, so
                // the listener runs on the final frame.
                if ((it.animatedValue.toString().toFloat() / 100 - 0.5f) * 2 == 1f)
                    finishListener?.invoke()
                invalidate()
            }
        }
    }

    /**
     * progressAnimator writes this through its setter, found from the name "progress". onDraw
     * sweeps progress * 3.6 degrees, so 100 is a full circle.
     */
    var progress = 0f

    /**
     * Fraction of the mark drawn, from 0 to 1. finishAnimator resets it so that a new run starts
     * with no mark.
     */
    @JvmField
    var mAnimatorValue = 0f
    var isSuccess = true

    /**
     * Built once, on first use in onDraw, from the width at that time, with integer division
     * before scaling: width 140 gives a check from (28, 70) to (56, 112) to (115, 50).
     */
    private val successPath: Path by lazy {
        Path().apply {
            moveTo((width / 5).toFloat(), (width / 2).toFloat())
            lineTo(width / 5 * 2.toFloat(), width / 5 * 4.toFloat())
            lineTo(width / 6 * 5.toFloat(), width / 14 * 5.toFloat())
        }
    }

    /**
     * The two diagonals of a cross: width 140 gives (40, 40) to (100, 100) here, and (100, 40) to
     * (40, 100) in errorPath2.
     */
    private val errorPath1: Path by lazy {
        Path().apply {
            moveTo(width / 7 * 2.toFloat(), width / 7 * 2.toFloat())
            lineTo(width / 7 * 5.toFloat(), width / 7 * 5.toFloat())
        }
    }

    private val errorPath2: Path by lazy {
        Path().apply {
            moveTo(width / 7 * 5.toFloat(), width / 7 * 2.toFloat())
            lineTo(width / 7 * 2.toFloat(), width / 7 * 5.toFloat())
        }
    }

    private var pathMeasure: PathMeasure? = null
    private var errorPathMeasure1: PathMeasure? = null
    private var errorPathMeasure2: PathMeasure? = null

    val measurePath = Path()
    val errorMeasurePath1 = Path()
    val errorMeasurePath2 = Path()

    var finishListener: (() -> Unit)? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attributes: AttributeSet?) : super(context, attributes) {
        attributes?.let {
            obtainAttributes(context, attributes)
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    private fun obtainAttributes(
        context: Context,
        attrs: AttributeSet
    ) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.ZebraStateView)

        array.recycle()
    }

    fun finishAnimator(isSuccess: Boolean) {
        this.isSuccess = isSuccess
        if (isSuccess) {
            progressPaint.color = resources.getColor(R.color.colorGreen, null)
        } else {
            progressPaint.color = resources.getColor(R.color.colorRed, null)
        }
        mAnimatorValue = 0f
        progressAnimator.start()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Each measure is created only for the current result, and the !! reads below rely on
        // that.
        if (pathMeasure == null && isSuccess)
            pathMeasure = PathMeasure(successPath, false)
        if (errorPathMeasure1 == null && !isSuccess)
            errorPathMeasure1 = PathMeasure(errorPath1, false)
        if (errorPathMeasure2 == null && !isSuccess)
            errorPathMeasure2 = PathMeasure(errorPath2, false)


        canvas?.let {
            // The 6 px inset is half the 12 px stroke width, which keeps the arc inside the view.
            canvas.drawArc(6f, 6f, width - 6f, height - 6f, -90f, (progress * 3.6).toFloat(), false, progressPaint)
            if (isSuccess) {
                measurePath.reset()
                pathMeasure!!.getSegment(0f, mAnimatorValue * pathMeasure!!.length, measurePath, true)
                canvas.drawPath(measurePath, progressPaint)

            } else {
                errorMeasurePath1.reset()
                // Each diagonal grows from both ends toward its middle. At mAnimatorValue 0.5 the
                // pieces run from 0 to L/4 and from 3L/4 to L, and at 1 they join into the full
                // line.
                errorPathMeasure1!!.getSegment(0f, mAnimatorValue * errorPathMeasure1!!.length / 2, errorMeasurePath1, true)
                errorPathMeasure1!!.getSegment(errorPathMeasure1!!.length - mAnimatorValue * errorPathMeasure1!!.length / 2, errorPathMeasure1!!.length, errorMeasurePath1, true)
                canvas.drawPath(errorMeasurePath1, progressPaint)

                errorMeasurePath2.reset()
                errorPathMeasure2!!.getSegment(0.0f, mAnimatorValue * errorPathMeasure2!!.length / 2, errorMeasurePath2, true)
                errorPathMeasure2!!.getSegment(errorPathMeasure2!!.length - mAnimatorValue * errorPathMeasure2!!.length / 2, errorPathMeasure2!!.length, errorMeasurePath2, true)
                canvas.drawPath(errorMeasurePath2, progressPaint)
            }
        }
    }
}
