/*
 * A custom View that draws a bottom tab bar with two side tabs and a center recording button,
 * swaps two fragments in a container, and runs a 1.5-second press-and-hold ring around the center
 * icon. initZebraTabLayout must run first: it stores the fragment manager, container id, popup
 * anchor and activity, builds the two fragments and shows the first. Side taps call the listener
 * and replace the fragment, while a center press in PAUSE or CONTINUE starts progressAnimator,
 * which drives the public progress property, redraws the arc and mirrors the value into the
 * popup's ProgressBar. mState picks the center icon and whether the recording time is shown, and
 * onDraw pushes mZebraViewShow into the attached ZebraStateView every frame.
 */
package com.milevex.cloudmanager.ui.manager.view.tablayout

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.ui.home.HomeV2Fragment
import com.milevex.cloudmanager.ui.mine.MineV2Fragment
import com.milevex.cloudmanager.utils.ui.popupwindow.PopupWindowManage

import java.util.ArrayList
import kotlin.math.abs

class ZebraTabLayout : View {

    constructor(context: Context) : super(context)
    /**
     * Only this constructor reads styled attributes; the one- and three-argument constructors skip
     * them.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        if (attrs != null) {
            obtainAttributes(context, attrs)
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private fun obtainAttributes(context: Context, attrs: AttributeSet) {
        context.obtainStyledAttributes(attrs, R.styleable.ZebraTabLayout).apply {

        }.recycle()
    }

    private val paint by lazy {
        Paint().apply {
            isAntiAlias = true
        }
    }

    /**
     * Center alignment makes the x passed to drawText the horizontal middle of each label.
     */
    private val textPaint by lazy {
        Paint().apply {
            textSize = resources.getDimension(R.dimen.sp_22)
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }
    }

    /**
     * A stroke style with drawArc's useCenter set to false draws an 8px ring outline rather than a
     * filled wedge.
     */
    private val progressPaint by lazy {
        Paint().apply {
            isAntiAlias = true
            color = resources.getColor(R.color.colorProgress, null)
            style = Paint.Style.STROKE
            strokeWidth = 8f
        }
    }


    private var mSupportFragmentManager: FragmentManager? = null
    /**
     * Id of the container whose fragment startFragment replaces.
     */
    private var mFrameLayout: Int? = null
    /**
     * Anchor view for the loading popup shown while the center button is held.
     */
    private var mFrameView: View? = null
    /**
     * Assigned only by the popup's init block, so it stays null until loadWindow is first created.
     */
    private var mProgressView: ProgressBar? = null
    private var mContext: Activity? = null
    private var mZebraState: ZebraStateView? = null
    /**
     * Index 0 is the home tab and index 1 the mine tab; touch handling and changeIconState rely on
     * this order.
     */
    private var mFragmentList = ArrayList<Fragment>()
    private var rightCheck = false
    private var leftCheck = false

    /**
     * Sweeps progress from 0 to 360 degrees in 1500 ms at a constant rate, so each degree is about
     * 4.17 ms. ObjectAnimator finds the setter by the name "progress". One lazy instance is
     * reused, so listeners added per press must be removed again.
     */
    private val progressAnimator by lazy {
        ObjectAnimator.ofFloat(this, "progress", 0f, 360f).apply {
            duration = 1500
            interpolator = LinearInterpolator()
        }
    }

    /**
     * Must be called before any touch or setFragment, because startFragment force-unwraps the
     * manager and container id.
     */
    fun initZebraTabLayout(
        supportFragmentManager: FragmentManager,
        frameLayout: Int,
        frameView: View,
        context: Activity,
    ) {
        mSupportFragmentManager = supportFragmentManager
        mFrameLayout = frameLayout
        mFrameView = frameView
        mContext = context
        mFragmentList.add(HomeV2Fragment())
        mFragmentList.add(MineV2Fragment())

        defaultConfig()
    }

    /**
     * Once cleared, side-tab touches and notifyFileList index an empty list and throw until the
     * list is filled again.
     */
    fun onClearFragment() {
        mFragmentList.clear()
    }

    private fun defaultConfig() {
        leftCheck = true
        invalidate()
        setFragment(mFragmentList[0])
    }

    fun setFragment(fragment: Fragment) {
        Log.e("TAG", "onTabSelect: ${mFragmentList[0]}")
        startFragment(fragment)
        changeIconState(fragment)
    }

    /**
     * replace removes whatever fragment is in the container; commit schedules the transaction
     * rather than running it at once.
     */
    fun startFragment(fragment: Fragment) {
        mSupportFragmentManager!!.beginTransaction()
            .replace(mFrameLayout!!, fragment)
            .commit()
    }

    //图标颜色改变
    private fun changeIconState(fragment: Fragment) {
        // Fragments are matched by identity, so a fragment not in the list leaves both flags
        // unchanged and only triggers a redraw.
        if (fragment == mFragmentList[0]) {
            leftCheck = true
            rightCheck = false
        } else if (fragment == mFragmentList[1]) {
            leftCheck = false
            rightCheck = true
        }
        invalidate()
    }

    private var centerBitmapSize = 0

    override fun onDraw(canvas: Canvas) {
        // Integer division happens before multiplying, e.g. width 1080 gives 10 * 14 = 140, so the
        // center icon is 140px wide. Touch hit-testing reuses this value.
        centerBitmapSize = width / 100 * 14
        drawAllBackGround(canvas)
        drawCenterIcon(canvas)
        drawLeftIcon(canvas)
        drawRightIcon(canvas)
        // Same box as the center icon, so the ring circles it; drawn last so it sits above every
        // icon.
        val mRectF = RectF(
            ((width / 2) - (((width / 100) * 14) / 2)).toFloat(),
            ((height / 100) * 5).toFloat(),
            ((width / 2) + (((width / 100) * 14) / 2)).toFloat(),
            (((height / 100) * 5) + ((width / 100) * 14)).toFloat()
        )


        canvas.apply {
            // A finished sweep resets to 0 and draws nothing instead of a full ring.
            if (progress == 360f) {
                progress = 0f
            }
            drawArc(mRectF, -90f, progress, false, progressPaint)
        }

        // Throws if attachZebraState was never called, since the view is force-unwrapped on every
        // draw.
        mZebraState!!.setShow(mZebraViewShow)
    }

    var mClickListener: TabClickListener? = null
    fun setTabClickListener(clickListener: TabClickListener) {
        mClickListener = clickListener
    }


    /**
     * Touches are handled only when a click listener is set, but true is always returned, so the
     * view consumes every gesture. With width 1080 the left zone is x < 470, the right is x > 610,
     * and the center is strictly between; x exactly 470 or 610 hits nothing.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        mClickListener?.apply {
            event?.let {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (event.x < (width / 2) - (centerBitmapSize / 2) && event.y > 0) {
                            leftClickListener()
                            setFragment(mFragmentList[0])
                        } else if (event.x > (width / 2) + (centerBitmapSize / 2) && event.y > 0) {
                            rightClickListener()
                            setFragment(mFragmentList[1])
                        } else if (event.x > (width / 2) - (centerBitmapSize / 2) && event.x < (width / 2) + (centerBitmapSize / 2) && event.y > 0) {
                            centerClickListener()
                            // The hold ring starts only in PAUSE or CONTINUE; in other states only
                            // centerClickListener fires.
                            isStartOrPause(){
                                progressAnimal {
                                    progressAnimalStop()
                                    centerLongFinishClickListener()
                                }
                            }

                        }
                    }
                    // Dragging out of the center column or above the top edge stops the hold
                    // before it completes.
                    MotionEvent.ACTION_MOVE -> {
                        if (event.x < (width / 2) - (centerBitmapSize / 2) ||
                            event.x > (width / 2) + (centerBitmapSize / 2) || event.y < 0
                        ) {
                            progressAnimalStop()
                        }
                    }
                    // Lifting the finger before 1.5 s stops the ring, and the pause listener
                    // resets it.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        progressAnimalStop()
                    }
                }
            }
        }

        return true
    }

    // Animated through ObjectAnimator by property name, so it must stay public
    @Volatile
    var progress: Float = 0f

    /**
     * Shows the loading popup, then attaches fresh listeners and starts the sweep from 0.
     */
    private fun progressAnimal(finishListener: () -> Unit) {
        loadWindow.show(true, mFrameView!!, 0, 620, 80)
        progressAnimator
            .apply {
                // Fires from pause() in progressAnimalStop, both on early release and after
                // completion.
                addPauseListener(object : Animator.AnimatorPauseListener {
                    override fun onAnimationPause(animation: Animator) {
                        // 300 of 360 degrees is 1250 ms at the linear rate, so releasing sooner
                        // shows the hint toast.
                        if ((progress) < 300) {
                            Toast.makeText(context, "长按1.5秒结束录音", Toast.LENGTH_SHORT).show()
                        }
                        // Removing listeners here keeps the reused animator from stacking a new
                        // pair on every press.
                        removeAllListeners()
                        removeAllUpdateListeners()
                        progress = 0f
                        invalidate()
                        mProgressView!!.progress = progress.toInt()
                        loadWindow.dismiss()
                    }

                    override fun onAnimationResume(animation: Animator) {

                    }

                })
                addUpdateListener {
                    // At the end of the sweep the finish callback stops the animator and reports
                    // the long press; it does not redraw.
                    if (it.animatedFraction >= 1) {
                        finishListener()
                    } else {
                        invalidate()
                        mProgressView!!.progress = progress.toInt()
                    }
                }
            }
            .start()
    }

    private fun progressAnimalStop() {
        progressAnimator.apply {
            // pause comes first so the pause listener runs its cleanup before cancel ends the
            // animation; if the animator is not running, pause does nothing and no toast appears.
            pause()
            cancel()
        }
        loadWindow.dismiss()
    }

    private val loadWindow by lazy {
        createLoadWindow()
    }

    /**
     * Created lazily on first use, so mContext must already be set; the init block assigns
     * mProgressView from R.id.progressView.
     */
    private fun createLoadWindow()= PopupWindowManage(mContext!!,
        R.layout.popwindow_load,
        R.dimen.dp_690,R.dimen.dp_160,
        isWrap = false,
        isFocus = false,
        isOutside = true
        ) {
        mProgressView = findViewById(R.id.progressView)
    }



    //左边图标
    private fun drawLeftIcon(canvas: Canvas) {
        // The left tab is centered at (width - 140) / 4. With width 1080 and height 200 that is x
        // 235, a 70px icon from 200 to 270, and a top edge at 50 + 2 * 18.4 = 86. Bitmaps are
        // decoded on every draw.
        canvas.drawBitmap(
            if (leftCheck) {
                BitmapFactory.decodeResource(
                    resources,
                    R.drawable.data_true
                )
            } else {
                BitmapFactory.decodeResource(
                    resources,
                    R.drawable.data_false
                )
            },
            null,
            Rect(
                (((width - centerBitmapSize) / 4) - ((width / 100) * 7) / 2),
                ((height / 4) + ((height / 100 * 18.4).toFloat())).toInt(),
                ((width - centerBitmapSize) / 4) + ((width / 100) * 7) / 2,
                ((height / 4) + ((height / 100 * 18.4).toFloat())).toInt() + (width / 100 * 7)
            ),
            paint

        )
        textPaint.color =
            if (leftCheck) resources.getColor(R.color.colorBlue, null) else resources.getColor(
                R.color.colorFontDarkGrey,
                null
            )
        //计算baseline
        val fontMetrics = textPaint.getFontMetrics()
        // The baseline centers the label between the icon bottom and the view bottom; adding
        // (|ascent| - descent) / 2 to that midpoint puts the text's visual center there.
        canvas.drawText(
            resources.getString(R.string.title_home),
            (width - centerBitmapSize) / 4f,
            (height / 4) + ((height / 100 * 18.4).toFloat()) + (width / 100 * 7) +
                    ((height - ((height / 4) + ((height / 100 * 18.4).toFloat()) + (width / 100 * 7))) / 2 + (abs(
                        fontMetrics.ascent
                    ) - fontMetrics.descent) / 2),
            textPaint
        )
    }

    //右边图标
    private fun drawRightIcon(canvas: Canvas) {
        // Mirrors the left tab inside the area right of the center icon; with width 1080 the
        // center x is 705 + 140 = 845.
        canvas.drawBitmap(
            if (rightCheck) {
                BitmapFactory.decodeResource(
                    resources,
                    R.drawable.mine_true
                )
            } else {
                BitmapFactory.decodeResource(
                    resources,
                    R.drawable.mine_false
                )
            },
            null,
            Rect(
                (((width - centerBitmapSize) / 4 * 3) + centerBitmapSize - ((width / 100) * 7) / 2),
                ((height / 4) + ((height / 100 * 18.4).toFloat())).toInt(),
                ((width - centerBitmapSize) / 4 * 3) + centerBitmapSize + ((width / 100) * 7) / 2,
                ((height / 4) + ((height / 100 * 18.4).toFloat())).toInt() + ((width / 100) * 7)
            ),
            paint
        )
        textPaint.color =
            if (rightCheck) resources.getColor(R.color.colorBlue, null) else resources.getColor(
                R.color.colorFontDarkGrey,
                null
            )

        //计算baseline
        val fontMetrics = textPaint.getFontMetrics()
        canvas.drawText(
            resources.getString(R.string.title_mine),
            ((width - centerBitmapSize) / 4 * 3 + centerBitmapSize).toFloat(),
            (height / 4) + ((height / 100 * 18.4).toFloat()) + (width / 100 * 7) +
                    ((height - ((height / 4) + ((height / 100 * 18.4).toFloat()) + (width / 100 * 7))) / 2 + (abs(
                        fontMetrics.ascent
                    ) - fontMetrics.descent) / 2),
            textPaint
        )
    }

    //Center图标
    private fun drawCenterIcon(canvas: Canvas) {
        // PREPARE and any state without its own case fall back to the setting icon.
        val bitmap = BitmapFactory.decodeResource(
            resources,
            when (mState) {
                CONNECT -> {
                    R.drawable.connect
                }
                START -> {
                    R.drawable.start
                }
                PAUSE, CONTINUE -> {
                    R.drawable.pause
                }
                else -> {
                    R.drawable.setting
                }
            }
        )
        val mRect = Rect(
            (width / 2) - ((width / 100 * 14) / 2), ((height / 100) * 5),
            (width / 2) + ((width / 100 * 14) / 2), ((height / 100) * 5) + (width / 100 * 14)
        )

        canvas.drawBitmap(
            bitmap,
            null,
            mRect,
            paint

        )



        // The recording time appears under the center icon only in PAUSE or CONTINUE, vertically
        // centered in the remaining height.
        isStartOrPause {
            textPaint.color = resources.getColor(R.color.colorFontDarkGrey, null)
            //计算baseline
            val fontMetrics = textPaint.getFontMetrics()
            canvas.drawText(
                mRecordingTime,
                (width / 2).toFloat(),
                (height / 100 * 5) + (width / 100 * 14) + ((height - ((height / 100 * 5) + (width / 100 * 14))) / 2
                        + (abs(fontMetrics.ascent) - fontMetrics.descent) / 2),
                textPaint
            )
        }

    }

    //背景图标
    private fun drawAllBackGround(canvas: Canvas) {

        // The background is stretched over the whole view bounds, whatever its own size.
        val bitmap =
            BitmapFactory.decodeResource(resources, R.drawable.tab_bottom)

        canvas.drawBitmap(
            bitmap, null, Rect(
                0, 0, width, height
            ), paint
        )
    }

    private var mRecordingTime = "00:00:00"

    var mZebraViewShow = false
    /**
     * Runs the block only in PAUSE or CONTINUE; in other states it throws only when exception is
     * true, so the default does nothing.
     */
    private fun isStartOrPause(exception:Boolean = false, isStartOrPause: () -> Unit) {
        when (mState) {
            PAUSE, CONTINUE -> {
                isStartOrPause()
            }
            else -> {
                if (exception)
                    throw RuntimeException("未启动录音")
            }
        }
    }
    /**
     * Throws if no state view is attached. In CONNECT it first clears mZebraViewShow, then throws,
     * so the caller's block never runs.
     */
    private fun isHasState(isHasState: () ->Unit){
        if (mZebraState == null) {
            throw RuntimeException("未绑定ZebraStateView")
        }
        if(mState == CONNECT){
            mZebraViewShow = false
            throw RuntimeException("未连接蓝牙")
        }
        isHasState()

    }

    private var mState = PREPARE
    /**
     * Setting the state redraws, so the center icon and time label follow it at once.
     */
    var state: Int
        get() = mState
        set(value) {
            mState = value
            invalidate()
        }
    var alertSettingListener: ((Long, String, String, Boolean) -> Unit)? = null


    /**
     * Only the distinct values matter; they are compared in when blocks and never used in
     * arithmetic.
     */
    companion object {
        const val PREPARE = 100//准备录音
        const val CONNECT = 200//准备连接
        const val START = 300//开始录音
        const val PAUSE = 400//暂停录音
        const val CONTINUE = 500//继续录音
    }

    //绑定状态展示
    fun attachZebraState(view: ZebraStateView) {
        mZebraState = view
    }

    /**
     * 设置状态信息
     */
    fun setStateInfo(name: String = "", maxSize: Int = -10, currentSize: Float = -10F, electricity: Int = -10) {
        // All four values are passed through as given, including the -10 defaults.
        isHasState {
            mZebraState!!.setStateInfo(name, maxSize, currentSize, electricity)
            mZebraViewShow = true
            invalidate()
        }
    }

    /**
     * The new text is visible only while the state is PAUSE or CONTINUE.
     */
    fun setRecordingTime(time: String) {
        mRecordingTime = time
        invalidate()
    }

    /**
     * State展示
     */
    fun setZebraStateShow(show: Boolean) {
        isHasState {
            mZebraViewShow = show
            invalidate()
        }
    }

    fun notifyFileList() {
        // The cast relies on index 0 holding the HomeV2Fragment added by initZebraTabLayout.
        if (mFragmentList[0].isVisible) {
            (mFragmentList[0] as HomeV2Fragment).notifyFileList()
        }
    }

    fun alertViewSetting(state: Long, title: String = "", info: String = "", isShow: Boolean = true) {
        // Does nothing when no alertSettingListener is set.
        alertSettingListener?.invoke(state, title, info, isShow)
    }
}
