/*
 * Draws a voice-input overlay whose controls sit on a large circular arc near the bottom of the
 * screen, and turns a press-and-drag gesture into record, cancel and send actions. A caller feeds
 * the recording gesture to responseTouchEvent, which starts or stops recording through
 * VoiceOprCallback and sets mCurrentStatus from the finger position. onDraw then paints the layout
 * for that state. Releasing moves the view to RESULT, where its own onTouchEvent waits for a tap
 * on send or cancel and reports it through VoiceViewCallback. Volume samples arrive through
 * newRefreshElement for the wave bars, and recognized text is read from Constant.currentTxt at
 * most once per refreshPeroid. All geometry is fixed in the constructors from the display size, in
 * screen pixels.
 */
package com.milevex.cloudmanager.user.voice.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.user.voice.voicerecord.VoiceRecordThreeActivity

import java.util.LinkedList
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.min

/**
 * State machine over VoiceviewStatus: INIT, LEFT, CENTER and RIGHT while the finger is down,
 * RESULT after release until send or cancel is tapped, then back to INIT.
 */
class VoiceArcView : ViewGroup {
    /**
     * Receives startRecord and stopRecord; it is lateinit, so setOprCallback must run before
     * responseTouchEvent is called, or the first access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mVoiceOprCallback: VoiceOprCallback
    /**
     * Receives sendAction and cancelAction from both touch paths; it must likewise be set with
     * setViewCallback before any touch arrives.
     */
    private lateinit var mVoiceViewCallback: VoiceViewCallback


    /**
     * Width in pixels of each wave bar and of the gap between bars in drawWaveLine; it also scales
     * bar height per volume unit.
     */
    private val lineWidth = 5f
    private var loadDots: Int = 0
    private val textSize = 40f
    /**
     * Bounding square of the arc circle, two screen widths on each side with its centre at x =
     * screenWidth / 2; the left and right control points are taken from it.
     */
    private lateinit var mRect: RectF
    private lateinit var mRealRect: RectF
    private lateinit var mInnerRect: RectF
    private lateinit var mLeftPath: Path
    private lateinit var mRightPath: Path
    private lateinit var mPath: Path
    private lateinit var mRealPath: Path
    private lateinit var mInnerPath: Path
    private lateinit var mResultCancelRect: Rect
    private lateinit var mCenterVoiceRect: RectF
    private lateinit var mLeftVoiceRect: RectF
    private lateinit var mResultSendRect: Rect


    /**
     * Wall-clock time of the last text refresh in loadRecognizeText; together with refreshPeroid
     * it limits how often the shown text changes.
     */
    private var lastLoadTime = 0L
    private var refreshPeroid: Long
    /**
     * Cached recognition text shown in the tip box; doUpAction copies it into voiceMessage and
     * then empties it.
     */
    private lateinit var recognizeStringBuilder: StringBuilder
    private var hasResultContent = false
    var currentTxt = ""
    /**
     * Screen positions of the left and right control points on the arc, filled once by
     * PathMeasure.getPosTan in the constructor.
     */
    private var mLeftPosArray = floatArrayOf(0.0f, 0.0f)
    private var mRightPosArray = floatArrayOf(0.0f, 0.0f)
    /**
     * Unit tangents at those points, used only to tilt the idle icons.
     */
    private var mLeftTanArray = floatArrayOf(0.0f, 0.0f)
    private var mRightTanArray = floatArrayOf(0.0f, 0.0f)

    private val DEFAULT_TEXT = ""
    /**
     * Ten bar heights of 3 units each form the idle wave; with lineWidth 5 each bar is 15 px tall.
     */
    private val DEFAULT_WAVE_HEIGHT = intArrayOf(3, 3, 3, 3, 3, 3, 3, 3, 3, 3)

    private var screenWidth = 0
    private var screenHeight = 0
    /**
     * Set to false when getPosTan found a zero-length path; updateLeftItem then skips the left
     * control.
     */
    private var mLeftStatus = false
    private var mRightStatus = false
    /**
     * Records which result button the current press began on: 0 for none, 1 for send, 2 for
     * cancel. ACTION_UP acts only if the release ends on that same button.
     */
    private var resultTouchStatus = 0

    /**
     * Text captured at release and handed to sendAction.
     */
    private var voiceMessage = ""
    /**
     * Radius of the round control buttons, set to screenHeight / 18 in the constructors.
     */
    private var cRadiusScale = 100f


    private var mLeft = 0
    private var mRight = 0
    private var mTop = 0
    private var mBottom = 0
    /**
     * hLine is a vertical split at half the screen width and vLine a horizontal split at three
     * quarters of the screen height; doMoveAction compares raw touch coordinates with them.
     */
    private var hLine = 0
    private var vLine = 0
    private var mBackColor = 0

    /**
     * Scratch rectangles, rewritten for each bar in drawWaveLine.
     */
    private val rectRight = RectF()
    private val rectLeft = RectF()
    /**
     * Current wave bar heights. drawWaveLine reads indices 0 to 9, so the list must hold at least
     * ten values, which resetList and newRefreshElement both keep.
     */
    var list = LinkedList<Int>()
    /**
     * Half the base width, and half the height, of the arrow drawn below a bubble in
     * drawTrigAngle, in pixels.
     */
    private val mArrowTriangle = 20


    /**
     * The left icon uses !!, so a missing drawable fails when the view is built; the other icons
     * are nullable and asserted with !! where they are drawn.
     */
    private val leftVoiceIcon = VectorDrawableCompat.create(resources, R.drawable.ic_baseline_close_24, null)!!
    private val rightVoiceIcon = VectorDrawableCompat.create(resources, R.drawable.check_icon_gray, null)
    private val resultSendEnableIcon = VectorDrawableCompat.create(resources, R.drawable.check_icon_green, null)
    private val resultSendUnableIcon = VectorDrawableCompat.create(resources, R.drawable.check_icon_gray, null)
    private val resultCancelIcon = VectorDrawableCompat.create(resources, R.drawable.ic_baseline_close_24, null)

    /**
     * Starts in INIT. It is changed by doMoveAction, doUpAction, onTouchEvent and doReset, and
     * read by onDraw to choose what to paint.
     */
    private var mCurrentStatus = VoiceviewStatus.INIT
    /**
     * Built once in the constructor to place and tilt the idle icons along the arc;
     * canvas.setMatrix replaces the whole canvas matrix with them.
     */
    private lateinit var leftMatrix: Matrix
    private lateinit var rightMatrix: Matrix

    private var activity: VoiceRecordThreeActivity? = null

    /**
     * Computes all geometry from the full display size rather than the view's measured size.
     * Angles below are measured clockwise from the positive x axis, with y pointing down. For a
     * 1080 × 2340 display, mRect spans x −540 to 1620 and y 1395 to 3555, a circle of radius 1080
     * centred at (540, 2475). The arc point at 250° is about (171, 1460), the point at 290° is
     * about (909, 1460), and cRadiusScale is 130.
     */
    constructor(context: Context) : super(context) {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        wm.defaultDisplay.getSize(size)
        screenWidth = size.x
        screenHeight = size.y

        hLine = screenWidth / 2
        vLine = screenHeight * 3 / 4
        mLeft = -screenWidth / 2
        mRight = screenWidth * 3 / 2
        mTop = screenHeight * 3 / 4
        mBottom = screenHeight * 3 / 4 + screenWidth * 2
        cRadiusScale = (screenHeight / 18).toFloat()
        val innerRectScale = (screenWidth / 3).toFloat()
        val realRectScale = (screenWidth / 7).toFloat()
        val rectScale = (screenWidth / 9).toFloat()
        mRect = RectF(mLeft.toFloat(), mTop - innerRectScale, mRight.toFloat(), mBottom - innerRectScale)
        mRealRect = RectF(mLeft.toFloat(), mTop - realRectScale, mRight.toFloat(), mBottom - realRectScale)
        mInnerRect = RectF(mLeft.toFloat(), mTop - rectScale, mRight.toFloat(), mBottom - rectScale)
        mBackColor = Color.DKGRAY
        mPath = Path()
        mPath.addCircle((screenWidth / 2).toFloat(), (mTop + screenWidth).toFloat() - 200, screenWidth.toFloat(), Path.Direction.CW)
        mRealPath = Path()
        mRealPath.addCircle((screenWidth / 2).toFloat(), (mTop + screenWidth).toFloat() - 50, screenWidth.toFloat(), Path.Direction.CW)
        mInnerPath = Path()
        mInnerPath.addCircle((screenWidth / 2).toFloat(), (mTop + screenWidth).toFloat() - 20, screenWidth.toFloat(), Path.Direction.CW)
        mLeftPath = Path()
        // 270° is the top of the circle, so 250° lies 20° left of it; distance 0 on this path is
        // that start point.
        mLeftPath.addArc(mRect, 250f, 10f)
        val leftMeasure = PathMeasure()
        leftMeasure.setPath(mLeftPath, true)
        mLeftStatus = leftMeasure.getPosTan(0f, mLeftPosArray, mLeftTanArray)
        mRightPath = Path()
        // Sweeps backwards from 290°, which lies 20° right of the top. Distance 0 is therefore the
        // 290° point, and the tangent there points the opposite way to the left one, which
        // initMatrix offsets by 180°.
        mRightPath.arcTo(mRect, 290f, -10f)
        val rightMeasure = PathMeasure()
        rightMeasure.setPath(mRightPath, true)
        mRightStatus = rightMeasure.getPosTan(0f, mRightPosArray, mRightTanArray)

        // The left tangent at 250° is about (0.94, −0.34), giving −20°. The right tangent is about
        // (−0.94, −0.34); atan2 gives −160°, plus 180 gives 20°, so the two icons lean
        // symmetrically.
        leftMatrix = initMatrix(mLeftPosArray, mLeftTanArray, true)
        rightMatrix = initMatrix(mRightPosArray, mRightTanArray, false)

        mResultCancelRect = Rect()
        // Cancel hit area runs from one radius left of the left point to the point itself, and
        // from one radius above it to two radii below. In the example that is x 40 to 170 and y
        // 1330 to 1720.
        mResultCancelRect.left = mLeftPosArray[0].toInt() - (cRadiusScale.toInt())
        mResultCancelRect.right = mLeftPosArray[0].toInt()
        mResultCancelRect.top = mLeftPosArray[1].toInt() - (cRadiusScale.toInt())
        mResultCancelRect.bottom = mLeftPosArray[1].toInt() + (cRadiusScale * 2).toInt()

        mLeftVoiceRect = RectF()
        // Bubble above the left control for the LEFT state. In the example it covers x 40.6 to
        // 300.6 and y 1135 to 1280, ending 50 px above the top of the cancel area.
        mLeftVoiceRect.left = mLeftPosArray[0] - (cRadiusScale.toInt())
        mLeftVoiceRect.right = mLeftPosArray[0] + (mResultCancelRect.width())
        mLeftVoiceRect.top = mResultCancelRect.top - (mResultCancelRect.height() / 2f)
        mLeftVoiceRect.bottom = mResultCancelRect.top - 50.toFloat()

        mCenterVoiceRect = RectF()
        // Bubble for the CENTER state, reaching 60 px further left of screen centre than right of
        // it. In the example it covers x 350 to 670 and y 1135 to 1310.
        mCenterVoiceRect.left = (screenWidth / 2 - mResultCancelRect.width() - 60).toFloat()
        mCenterVoiceRect.right = (screenWidth / 2 + mResultCancelRect.width()).toFloat()
        mCenterVoiceRect.top = mResultCancelRect.top - (mResultCancelRect.height() / 2f)
        mCenterVoiceRect.bottom = mResultCancelRect.top - 20.toFloat()


        mResultSendRect = Rect()
        // Send hit area is a square of side 2 × cRadiusScale centred on the right point: x 779 to
        // 1039 and y 1330 to 1590 in the example.
        mResultSendRect.left = mRightPosArray[0].toInt() - (cRadiusScale.toInt())
        mResultSendRect.right = mRightPosArray[0].toInt() + cRadiusScale.toInt()
        mResultSendRect.top = mRightPosArray[1].toInt() - (cRadiusScale.toInt())
        mResultSendRect.bottom = mRightPosArray[1].toInt() + cRadiusScale.toInt()

        // Starts the wave at the idle heights, so drawWaveLine has ten values before any volume
        // data arrives.
        resetList(list, DEFAULT_WAVE_HEIGHT)
        recognizeStringBuilder = StringBuilder()

        // Tip text is reread from Constant.currentTxt at most once per second.
        refreshPeroid = 1000L
    }


    /**
     * Same setup as the single-argument constructor; layout inflation calls this form with the XML
     * attributes.
     */
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {

        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        wm.defaultDisplay.getSize(size)
        screenWidth = size.x
        screenHeight = size.y

        hLine = screenWidth / 2
        vLine = screenHeight * 3 / 4
        mLeft = -screenWidth / 2
        mRight = screenWidth * 3 / 2
        mTop = screenHeight * 3 / 4
        mBottom = screenHeight * 3 / 4 + screenWidth * 2
        cRadiusScale = (screenHeight / 18).toFloat()
        val innerRectScale = (screenWidth / 3).toFloat()
        val realRectScale = (screenWidth / 7).toFloat()
        val rectScale = (screenWidth / 9).toFloat()
        mRect = RectF(mLeft.toFloat(), mTop - innerRectScale, mRight.toFloat(), mBottom - innerRectScale)
        mRealRect = RectF(mLeft.toFloat(), mTop - realRectScale, mRight.toFloat(), mBottom - realRectScale)
        mInnerRect = RectF(mLeft.toFloat(), mTop - rectScale, mRight.toFloat(), mBottom - rectScale)
        mBackColor = Color.DKGRAY
        mPath = Path()
        mPath.addCircle((screenWidth / 2).toFloat(), (mTop + screenWidth).toFloat() - 200, screenWidth.toFloat(), Path.Direction.CW)
        mRealPath = Path()
        mRealPath.addCircle((screenWidth / 2).toFloat(), (mTop + screenWidth).toFloat() - 50, screenWidth.toFloat(), Path.Direction.CW)
        mInnerPath = Path()
        mInnerPath.addCircle((screenWidth / 2).toFloat(), (mTop + screenWidth).toFloat() - 20, screenWidth.toFloat(), Path.Direction.CW)
        mLeftPath = Path()
        mLeftPath.addArc(mRect, 250f, 10f)
        val leftMeasure = PathMeasure()
        leftMeasure.setPath(mLeftPath, true)
        mLeftStatus = leftMeasure.getPosTan(0f, mLeftPosArray, mLeftTanArray)
        mRightPath = Path()
        mRightPath.arcTo(mRect, 290f, -10f)
        val rightMeasure = PathMeasure()
        rightMeasure.setPath(mRightPath, true)
        mRightStatus = rightMeasure.getPosTan(0f, mRightPosArray, mRightTanArray)

        leftMatrix = initMatrix(mLeftPosArray, mLeftTanArray, true)
        rightMatrix = initMatrix(mRightPosArray, mRightTanArray, false)

        mResultCancelRect = Rect()
        mResultCancelRect.left = mLeftPosArray[0].toInt() - (cRadiusScale.toInt())
        mResultCancelRect.right = mLeftPosArray[0].toInt()
        mResultCancelRect.top = mLeftPosArray[1].toInt() - (cRadiusScale.toInt())
        mResultCancelRect.bottom = mLeftPosArray[1].toInt() + (cRadiusScale * 2).toInt()

        mLeftVoiceRect = RectF()
        mLeftVoiceRect.left = mLeftPosArray[0] - (cRadiusScale.toInt())
        mLeftVoiceRect.right = mLeftPosArray[0] + (mResultCancelRect.width())
        mLeftVoiceRect.top = mResultCancelRect.top - (mResultCancelRect.height() / 2f)
        mLeftVoiceRect.bottom = mResultCancelRect.top - 50.toFloat()

        mCenterVoiceRect = RectF()
        mCenterVoiceRect.left = (screenWidth / 2 - mResultCancelRect.width() - 60).toFloat()
        mCenterVoiceRect.right = (screenWidth / 2 + mResultCancelRect.width()).toFloat()
        mCenterVoiceRect.top = mResultCancelRect.top - (mResultCancelRect.height() / 2f)
        mCenterVoiceRect.bottom = mResultCancelRect.top - 20.toFloat()


        mResultSendRect = Rect()
        mResultSendRect.left = mRightPosArray[0].toInt() - (cRadiusScale.toInt())
        mResultSendRect.right = mRightPosArray[0].toInt() + cRadiusScale.toInt()
        mResultSendRect.top = mRightPosArray[1].toInt() - (cRadiusScale.toInt())
        mResultSendRect.bottom = mRightPosArray[1].toInt() + cRadiusScale.toInt()

        resetList(list, DEFAULT_WAVE_HEIGHT)
        recognizeStringBuilder = StringBuilder()

        refreshPeroid = 1000L
    }


    /**
     * Same setup again, for inflation with a default style attribute.
     */
    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        wm.defaultDisplay.getSize(size)
        screenWidth = size.x
        screenHeight = size.y

        hLine = screenWidth / 2
        vLine = screenHeight * 3 / 4
        mLeft = -screenWidth / 2
        mRight = screenWidth * 3 / 2
        mTop = screenHeight * 3 / 4
        mBottom = screenHeight * 3 / 4 + screenWidth * 2
        cRadiusScale = (screenHeight / 18).toFloat()
        val innerRectScale = (screenWidth / 3).toFloat()
        val realRectScale = (screenWidth / 7).toFloat()
        val rectScale = (screenWidth / 9).toFloat()
        mRect = RectF(mLeft.toFloat(), mTop - innerRectScale, mRight.toFloat(), mBottom - innerRectScale)
        mRealRect = RectF(mLeft.toFloat(), mTop - realRectScale, mRight.toFloat(), mBottom - realRectScale)
        mInnerRect = RectF(mLeft.toFloat(), mTop - rectScale, mRight.toFloat(), mBottom - rectScale)
        mBackColor = Color.DKGRAY
        mPath = Path()
        mPath.addCircle((screenWidth / 2).toFloat(), (mTop + screenWidth).toFloat() - 200, screenWidth.toFloat(), Path.Direction.CW)
        mRealPath = Path()
        mRealPath.addCircle((screenWidth / 2).toFloat(), (mTop + screenWidth).toFloat() - 50, screenWidth.toFloat(), Path.Direction.CW)
        mInnerPath = Path()
        mInnerPath.addCircle((screenWidth / 2).toFloat(), (mTop + screenWidth).toFloat() - 20, screenWidth.toFloat(), Path.Direction.CW)
        mLeftPath = Path()
        mLeftPath.addArc(mRect, 250f, 10f)
        val leftMeasure = PathMeasure()
        leftMeasure.setPath(mLeftPath, true)
        mLeftStatus = leftMeasure.getPosTan(0f, mLeftPosArray, mLeftTanArray)
        mRightPath = Path()
        mRightPath.arcTo(mRect, 290f, -10f)
        val rightMeasure = PathMeasure()
        rightMeasure.setPath(mRightPath, true)
        mRightStatus = rightMeasure.getPosTan(0f, mRightPosArray, mRightTanArray)

        leftMatrix = initMatrix(mLeftPosArray, mLeftTanArray, true)
        rightMatrix = initMatrix(mRightPosArray, mRightTanArray, false)

        mResultCancelRect = Rect()
        mResultCancelRect.left = mLeftPosArray[0].toInt() - (cRadiusScale.toInt())
        mResultCancelRect.right = mLeftPosArray[0].toInt()
        mResultCancelRect.top = mLeftPosArray[1].toInt() - (cRadiusScale.toInt())
        mResultCancelRect.bottom = mLeftPosArray[1].toInt() + (cRadiusScale * 2).toInt()

        mLeftVoiceRect = RectF()
        mLeftVoiceRect.left = mLeftPosArray[0] - (cRadiusScale.toInt())
        mLeftVoiceRect.right = mLeftPosArray[0] + (mResultCancelRect.width())
        mLeftVoiceRect.top = mResultCancelRect.top - (mResultCancelRect.height() / 2f)
        mLeftVoiceRect.bottom = mResultCancelRect.top - 50.toFloat()

        mCenterVoiceRect = RectF()
        mCenterVoiceRect.left = (screenWidth / 2 - mResultCancelRect.width() - 60).toFloat()
        mCenterVoiceRect.right = (screenWidth / 2 + mResultCancelRect.width()).toFloat()
        mCenterVoiceRect.top = mResultCancelRect.top - (mResultCancelRect.height() / 2f)
        mCenterVoiceRect.bottom = mResultCancelRect.top - 20.toFloat()


        mResultSendRect = Rect()
        mResultSendRect.left = mRightPosArray[0].toInt() - (cRadiusScale.toInt())
        mResultSendRect.right = mRightPosArray[0].toInt() + cRadiusScale.toInt()
        mResultSendRect.top = mRightPosArray[1].toInt() - (cRadiusScale.toInt())
        mResultSendRect.bottom = mRightPosArray[1].toInt() + cRadiusScale.toInt()

        resetList(list, DEFAULT_WAVE_HEIGHT)
        recognizeStringBuilder = StringBuilder()

        refreshPeroid = 1000L
    }


    /**
     * A new Paint is made per frame, and each helper resets it before use. The four live states
     * call the same helpers, which pick colours and bubbles from the state; RESULT draws only the
     * two result buttons.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val paint = Paint()
        when (mCurrentStatus) {
            VoiceviewStatus.INIT -> {
                updateLeftItem(canvas, paint)
                updateVoiceLayout(canvas, paint)
            }
            VoiceviewStatus.LEFT -> {
                updateLeftItem(canvas, paint)
                updateVoiceLayout(canvas, paint)
            }
            VoiceviewStatus.CENTER -> {
                updateLeftItem(canvas, paint)
                updateVoiceLayout(canvas, paint)
            }
            VoiceviewStatus.RIGHT -> {
                updateLeftItem(canvas, paint)
                updateVoiceLayout(canvas, paint)
            }
            VoiceviewStatus.RESULT -> {
                updateResultLayout(canvas, paint)
            }

        }

    }


    /**
     * Draws a downward arrow under the bottom edge of rect at center_x, in the paint's current
     * colour. It is 40 px wide at the top and 40 px tall, and its tip is a short flat segment from
     * center_x − 5 to center_x.
     */
    private fun drawTrigAngle(center_x: Float, rect: RectF, paint: Paint, canvas: Canvas) {
        val path = Path()
        path.moveTo(center_x - mArrowTriangle, rect.bottom)
        path.lineTo(center_x + mArrowTriangle, rect.bottom)
        path.lineTo(center_x, rect.bottom + mArrowTriangle * 2)
        path.lineTo(center_x - 5, rect.bottom + mArrowTriangle * 2)
        path.lineTo(center_x - mArrowTriangle, rect.bottom);
        canvas.drawPath(path, paint)
    }

    /**
     * Draws the two round buttons at the arc points after release, with hasResultContent picking
     * the colour scheme. True gives a white send circle with the enabled check icon and a dark
     * grey cancel circle; false gives a green send circle with the grey check icon and a white
     * cancel circle. Each icon is drawn after canvas.setMatrix, inside save/restore, so later
     * drawing keeps the old matrix.
     */
    private fun updateResultLayout(canvas: Canvas, paint: Paint) {
        paint.isAntiAlias = true
        val x0 = mRightPosArray[0]
        val y0 = mRightPosArray[1]
        val x1 = mLeftPosArray[0]
        val y1 = mLeftPosArray[1]
        if (hasResultContent) {
            paint.color = Color.WHITE
            var path = Path()
            path.addCircle(x0, y0, cRadiusScale, Path.Direction.CW)
            canvas.drawPath(path, paint)

            path = Path()
            paint.color = Color.DKGRAY
            path.addCircle(x1, y1, cRadiusScale, Path.Direction.CW)
            canvas.drawPath(path, paint)

            canvas.save()
            var icon_width = resultSendEnableIcon!!.intrinsicWidth
            var icon_height = resultSendEnableIcon.intrinsicHeight
            resultSendEnableIcon.setBounds(0, 0, icon_width, icon_height)
            // isLeft is false for both icons, so both are centred using the intrinsic size of
            // rightVoiceIcon rather than their own.
            canvas.setMatrix(initResultMatrix(mRightPosArray, false))
            resultSendEnableIcon.draw(canvas)
            canvas.restore()

            canvas.save()
            icon_width = resultCancelIcon!!.intrinsicWidth
            icon_height = resultCancelIcon.intrinsicHeight
            resultCancelIcon.setBounds(0, 0, icon_width, icon_height)
            canvas.setMatrix(initResultMatrix(mLeftPosArray, false))
            resultCancelIcon.draw(canvas)
            canvas.restore()

        } else {
            paint.color = Color.rgb(89, 210, 139)
            var path = Path()
            path.addCircle(x0, y0, cRadiusScale, Path.Direction.CW)
            canvas.drawPath(path, paint)
            path = Path()
            path.addCircle(x1, y1, cRadiusScale, Path.Direction.CW)
            paint.color = Color.WHITE
            canvas.drawPath(path, paint)

            canvas.save()
            val icon_width = resultSendUnableIcon!!.intrinsicWidth
            val icon_height = resultSendUnableIcon.intrinsicHeight
            resultSendUnableIcon.setBounds(0, 0, icon_width, icon_height)
            canvas.setMatrix(initResultMatrix(mRightPosArray, false))
            resultSendUnableIcon.draw(canvas)
            canvas.restore()

            canvas.save()
            val icon_width1 = resultCancelIcon!!.intrinsicWidth
            val icon_height1 = resultCancelIcon.intrinsicHeight
            resultCancelIcon.setBounds(0, 0, icon_width1, icon_height1)
            canvas.setMatrix(initResultMatrix(mLeftPosArray, false))
            resultCancelIcon.draw(canvas)
            canvas.restore()
        }
    }

    fun setOprCallback(callback: VoiceOprCallback) {
        this.mVoiceOprCallback = callback
    }

    fun setViewCallback(callback: VoiceViewCallback) {
        this.mVoiceViewCallback = callback
    }

    fun setActivity(rvActivity: VoiceRecordThreeActivity) {
        this.activity = rvActivity
    }

    /**
     * Draws the left control at its arc point, yellow while the finger is over the left region and
     * light grey otherwise, then the close icon placed and tilted by leftMatrix. Nothing is drawn
     * when getPosTan failed in the constructor.
     */
    private fun updateLeftItem(canvas: Canvas, paint: Paint) {
        paint.reset()
        paint.isAntiAlias = true
        val x0 = mLeftPosArray[0]
        val y0 = mLeftPosArray[1]
        if (mLeftStatus) {
            when (mCurrentStatus) {
                VoiceviewStatus.LEFT -> {
                    paint.color = Color.YELLOW
                    canvas.drawCircle(x0, y0, cRadiusScale, paint)
                }
                else -> {
                    paint.color = Color.LTGRAY
                    canvas.drawCircle(x0, y0, cRadiusScale, paint)
                }

            }
            canvas.save()
            val icon_width = leftVoiceIcon.intrinsicWidth
            val icon_height = leftVoiceIcon.intrinsicHeight
            leftVoiceIcon.setBounds(0, 0, icon_width, icon_height)
            canvas.setMatrix(leftMatrix)
            leftVoiceIcon.draw(canvas)
            canvas.restore()
        }

    }

    /**
     * Always draws the tip text box first, then the bubble for the state. LEFT gets a yellow
     * bubble over the left control with its arrow, wave and label; CENTER gets a green bubble at
     * screen centre; RIGHT adds nothing.
     */
    private fun updateVoiceLayout(canvas: Canvas, paint: Paint) {
        paint.reset()//重置
        drawTipTxt(canvas, paint)
        when (mCurrentStatus) {
            VoiceviewStatus.LEFT -> {
                paint.color = Color.YELLOW
                canvas.drawRoundRect(mLeftVoiceRect, 10f, 10f, paint)
                drawTrigAngle(mLeftPosArray[0], mLeftVoiceRect, paint, canvas)
                drawWaveLine(((mLeftVoiceRect.right + mLeftVoiceRect.left) / 2).toInt(), ((mLeftVoiceRect.bottom + mLeftVoiceRect.top) / 2).toInt(), canvas, paint)
                paint.color = Color.BLACK
                paint.textSize = 40f
                // The label starts 30 px left of and 120 px above the left point, using the
                // paint's default left text alignment.
                canvas.drawText("松开取消", (mLeftPosArray[0] - 30).toFloat(), (mLeftPosArray[1] - 120).toFloat(), paint)
            }
            VoiceviewStatus.CENTER -> {
                paint.color = Color.rgb(89, 210, 139)
                canvas.drawRoundRect(mCenterVoiceRect, 10f, 10f, paint)

                drawTrigAngle(hLine.toFloat(), mCenterVoiceRect, paint, canvas)

                drawWaveLine(((mCenterVoiceRect.right + mCenterVoiceRect.left) / 2).toInt(), ((mCenterVoiceRect.bottom + mCenterVoiceRect.top) / 2).toInt(), canvas, paint)

            }
            VoiceviewStatus.RIGHT -> {
            }
            else -> {
                // From onDraw this branch is reached only in INIT, since RESULT draws elsewhere.
                // Requesting another frame from inside onDraw keeps the view redrawing, so the
                // throttled tip text keeps updating without touch events.
                invalidate()
            }
        }
    }

    /**
     * Handles taps only in RESULT. Returning false on ACTION_DOWN in the other states means
     * Android delivers no further events of that gesture here, so during recording touches reach
     * this view only through responseTouchEvent.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                when (mCurrentStatus) {
                    VoiceviewStatus.INIT -> return false
                    VoiceviewStatus.LEFT -> return false
                    VoiceviewStatus.CENTER -> return false
                    VoiceviewStatus.RIGHT -> return false
                    else -> {
                        // A press that starts outside both areas leaves resultTouchStatus at its
                        // previous value.
                        if (inTarget(event, mResultSendRect)) {
                            resultTouchStatus = 1
                        } else if (inTarget(event, mResultCancelRect)) {
                            resultTouchStatus = 2
                        }
                    }
                }

            }
            MotionEvent.ACTION_UP -> {
                if (mCurrentStatus == VoiceviewStatus.RESULT) {
                    if (resultTouchStatus == 1) {
                        if (inTarget(event, mResultSendRect)) {
                            resultTouchStatus = 0
                            mCurrentStatus = VoiceviewStatus.INIT
                            // Hides the view before reporting; doReset does not change visibility,
                            // so whoever starts the next recording must show the view again.
                            visibility = GONE
                            mVoiceViewCallback.sendAction(voiceMessage)
                        }
                    } else if (resultTouchStatus == 2) {
                        if (inTarget(event, mResultCancelRect)) {
                            resultTouchStatus = 0
                            mCurrentStatus = VoiceviewStatus.INIT
                            visibility = GONE
                            mVoiceViewCallback.cancelAction()
                        }
                    }
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                // Reported in any state that received the gesture, without changing mCurrentStatus
                // or resultTouchStatus.
                mVoiceViewCallback.cancelAction()
            }

        }
        return true
    }

    /**
     * Gives children no positions; it only logs how many there are.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val childCount =
                getChildCount()
        Log.e(this@VoiceArcView.javaClass.simpleName, "childCount  $childCount")
    }

    /**
     * Sizes this view with the default View rule, then measures each child with the parent's own
     * specs unchanged.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val childCount =
                getChildCount()
        for (i in 0 until childCount) {
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    /**
     * Builds a matrix that rotates an icon drawn at (0, 0, width, height) about its own centre by
     * the tangent angle, then moves that centre onto the arc point. isLeft picks whose icon size
     * is used and adds 180° for the right side, whose path runs backwards.
     */
    private fun initMatrix(posArray: FloatArray, tanArray: FloatArray, isLeft: Boolean): Matrix {
        var mAngleOffset = 0
        val x1 = posArray[0]
        val y1 = posArray[1]
        var icon_width = 0
        var icon_height = 0
        if (isLeft) {
            icon_width = leftVoiceIcon.intrinsicWidth
            icon_height = leftVoiceIcon.intrinsicHeight
            mAngleOffset = 0
        } else {
            icon_width = rightVoiceIcon!!.intrinsicWidth
            icon_height = rightVoiceIcon.intrinsicHeight
            mAngleOffset = 180
        }

        val matrix = Matrix()
        val angle = (atan2(tanArray[1].toDouble(), tanArray[0].toDouble()) * 180 / PI).toFloat() + mAngleOffset
        // Rotation is applied first so it turns about the icon centre; translating first would
        // swing the icon about a point away from the arc.
        matrix.postRotate(angle, (icon_width / 2).toFloat(), (icon_height / 2).toFloat())
        matrix.postTranslate(x1 - (icon_width / 2), y1 - (icon_height / 2))
        return matrix
    }

    /**
     * Translation only: the icon's top-left moves to the point minus half the chosen icon's size.
     * For example, a 72 px icon at (909, 1460) is drawn from (873, 1424).
     */
    private fun initResultMatrix(posArray: FloatArray, isLeft: Boolean): Matrix {
        val x1 = posArray[0]
        val y1 = posArray[1]
        var icon_width = 0
        var icon_height = 0
        if (isLeft) {
            icon_width = leftVoiceIcon.intrinsicWidth
            icon_height = leftVoiceIcon.intrinsicHeight
        } else {
            icon_width = rightVoiceIcon!!.intrinsicWidth
            icon_height = rightVoiceIcon.intrinsicHeight
        }

        val matrix = Matrix()
        matrix.postTranslate(x1 - icon_width / 2, y1 - icon_height / 2)
        return matrix
    }

    /**
     * Replaces the contents of list with the values of array, in order.
     */
    private fun resetList(list: LinkedList<Int>, array: IntArray) {
        list.clear()
        for (x in array) {
            list.add(x)
        }
    }

    /**
     * Draws ten mirrored pairs of 5 px bars about (width_center, height_center). Bar i on the
     * right spans x from centre + 10i + 5 to centre + 10i + 10, and its mirror sits on the left.
     * Height is list[i] × lineWidth, split evenly above and below, so a value of 7 gives a 35 px
     * bar. Shares the instance lock with newRefreshElement, so the list is not rebuilt mid-draw.
     */
    @Synchronized
    private fun drawWaveLine(width_center: Int, height_center: Int, canvas: Canvas, paint: Paint) {
        paint.reset()
        paint.color = Color.BLACK
        paint.style = Paint.Style.FILL
        paint.strokeWidth = lineWidth
        paint.isAntiAlias = true
        for (i in 0 until 10) {
            rectRight.left = width_center + i * 2 * lineWidth + lineWidth
            rectRight.top = height_center - (list[i] * lineWidth / 2)
            rectRight.right = width_center + i * 2 * lineWidth + (lineWidth * 2)
            rectRight.bottom = height_center + (list[i] * lineWidth / 2)

            rectLeft.left = width_center - (i * 2 * lineWidth + (lineWidth * 2))
            rectLeft.top = height_center - (list[i] * lineWidth / 2)
            rectLeft.right = width_center - (i * 2 * lineWidth + lineWidth)
            rectLeft.bottom = height_center + (list[i] * lineWidth / 2)
            canvas.drawRoundRect(rectRight, 5f, 5f, paint)
            canvas.drawRoundRect(rectLeft, 5f, 5f, paint)
        }
    }


    /**
     * Grows rect by 25 px on every side and tests the event's raw screen position, which matches
     * the screen-space rects built in the constructor. For example, the send area 779–1039 accepts
     * x from 754 to 1064.
     */
    private fun inTarget(event: MotionEvent, rect: Rect): Boolean {
        val realRect = Rect()
        realRect.left = rect.left - 25
        realRect.right = rect.right + 25
        realRect.top = rect.top - 25
        realRect.bottom = rect.bottom + 25
        return realRect.contains(event.rawX.toInt(), event.rawY.toInt())
    }

    /**
     * Draws a white rounded box from the left edge of the cancel area to the right edge of the
     * send area. Its top sits at the centre bubble's height value and its bottom two bubble
     * heights above that bubble, so in the example it covers x 40 to 1039 and y 175 to 785. The
     * recognition text is then laid out inside it.
     */
    private fun drawTipTxt(canvas: Canvas, paint: Paint) {
        paint.reset()
        paint.textSize = textSize
        paint.color = Color.WHITE
        paint.isAntiAlias = true
        paint.textAlign = Paint.Align.CENTER
        val rect = RectF()
        rect.left = mResultCancelRect.left.toFloat()
        rect.right = mResultSendRect.right.toFloat()
        rect.bottom = (mCenterVoiceRect.top - mCenterVoiceRect.height() * 2).toFloat()
        rect.top = mCenterVoiceRect.height().toFloat()
        canvas.drawRoundRect(rect, 10f, 10f, paint)
        drawMutipleTexts(canvas, rect, loadRecognizeText(Constant.currentTxt), Color.BLACK)
    }


    /**
     * Wraps message with StaticLayout to the box width minus 10 px, centred, at a text size of
     * min(screen width, height) / 18, which is 60 px on a 1080-wide display.
     */
    private fun drawMutipleTexts(canvas: Canvas, rect: RectF, message: String, textColor: Int) {
        val textSize = Math.round(min(screenWidth, screenHeight).toFloat() / 18)
        val paint = TextPaint()
        paint.isAntiAlias = true
        paint.color = textColor
        paint.textSize = textSize.toFloat()
        val staticLayout = StaticLayout(message, paint, (rect.width().toInt()) - 10, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true)
        canvas.run {
            save()
            // translate canvas

            translate(rect.left + 10, rect.top)
            // StaticLayout draws from the canvas origin, hence the translate to the box's
            // top-left, plus a 10 px inset, before it and the restore after.
            staticLayout.draw(this)
            restore()
        }
    }


    /**
     * Returns the cached text, replacing it with message only when more than refreshPeroid ms have
     * passed since the last replacement. With 1000 ms, frames drawn 200 ms and 900 ms after a
     * refresh show the same text, and the first frame after 1000 ms picks up the newest. The first
     * call always refreshes, since lastLoadTime starts at 0.
     */
    private fun loadRecognizeText(message: String): String {
        if (System.currentTimeMillis() - lastLoadTime > refreshPeroid) {
            lastLoadTime = System.currentTimeMillis()
            recognizeStringBuilder.clear()
            recognizeStringBuilder.append(message)
            loadDots++
        }
        return recognizeStringBuilder.toString()
    }


    /**
     * Entry point for the recording gesture, fed with events by a caller. ACTION_DOWN starts
     * recording and classifies the position at once, ACTION_MOVE reclassifies, and ACTION_UP
     * finishes in doUpAction. ACTION_CANCEL stops recording and reports cancel without changing
     * the state.
     */
    public fun responseTouchEvent(event: MotionEvent) {

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                mVoiceOprCallback.startRecord()
                doMoveAction(event)
            }
            MotionEvent.ACTION_MOVE -> {
                doMoveAction(event)
            }
            MotionEvent.ACTION_UP -> {
                doUpAction(event)
            }
            MotionEvent.ACTION_CANCEL -> {
                mVoiceOprCallback.stopRecord()
                mVoiceViewCallback.cancelAction()
            }
        }
    }

    /**
     * Maps the raw finger position to a state. Below vLine, x at or right of the right arc point
     * is RIGHT and anything else is CENTER; above vLine, the right half is RIGHT and the left half
     * LEFT. In the example, (300, 1500) is LEFT, (600, 1900) is CENTER and (950, 1900) is RIGHT.
     */
    private fun doMoveAction(event: MotionEvent) {
        val xPos = event.rawX
        val yPos = event.rawY
        if (yPos > vLine) {
            if (xPos >= mRightPosArray[0]) {
                mCurrentStatus = VoiceviewStatus.RIGHT
            } else {
                mCurrentStatus = VoiceviewStatus.CENTER
            }
        } else {
            if (xPos >= hLine) {
                mCurrentStatus = VoiceviewStatus.RIGHT
            } else {
                mCurrentStatus = VoiceviewStatus.LEFT
            }
        }
        invalidate()
    }

    //Up事件
    private fun doUpAction(event: MotionEvent) {
        // Stops recording, captures the shown text as voiceMessage and empties the cache, so the
        // captured text is the throttled copy and can lag Constant.currentTxt by up to
        // refreshPeroid. Releasing in INIT or LEFT reports cancel and leaves mCurrentStatus
        // unchanged; CENTER, RIGHT or RESULT switch to RESULT and redraw to show the send and
        // cancel buttons.
        mVoiceOprCallback.stopRecord()
        voiceMessage = recognizeStringBuilder.toString()
        recognizeStringBuilder.clear()
        when (mCurrentStatus) {
            VoiceviewStatus.INIT -> {
                mVoiceViewCallback.cancelAction()
            }
            VoiceviewStatus.LEFT -> {
                mVoiceViewCallback.cancelAction()
            }
            VoiceviewStatus.CENTER -> {
                mCurrentStatus = VoiceviewStatus.RESULT
                invalidate()
            }
            VoiceviewStatus.RIGHT -> {
                mCurrentStatus = VoiceviewStatus.RESULT
                invalidate()
            }
            else -> {
                mCurrentStatus = VoiceviewStatus.RESULT
                invalidate()
            }
        }
    }

    /**
     * Replaces the wave heights with volumeList; postInvalidate may be called from any thread. It
     * runs once per element, so an empty list requests no redraw. Values past the tenth are kept
     * but never drawn. For example, [7, 2] becomes [7, 2, 3, 3, 3, 3, 3, 3, 3, 3].
     */
    @Synchronized
    fun newRefreshElement(volumeList: LinkedList<Int>) {
        list.clear()
        for (i in volumeList) {
            list.add(i)
            postInvalidate()
        }
        // drawWaveLine draws ten bars: missing values keep the default height.
        while (list.size < DEFAULT_WAVE_HEIGHT.size) list.add(DEFAULT_WAVE_HEIGHT[list.size])
    }

    /**
     * Returns to INIT with no pending button press, clears the result text and flag, and removes
     * all child views; visibility and the wave heights stay as they are.
     */
    fun doReset() {
        resultTouchStatus = 0
        mCurrentStatus = VoiceviewStatus.INIT
        hasResultContent = false
        voiceMessage = ""
        removeAllViews()
    }


}
