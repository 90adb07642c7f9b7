/*
 * Draws one scan-line bitmap into a fixed band and slides the whole view downward in an endless
 * loop. The view fades out near the bottom of the sweep and back in near the top. Every
 * constructor builds the three animators first, so the lateinit fields exist before any draw.
 * startAnim configures and starts the sweep, its update listener drives both fades, and cancelAnim
 * stops the sweep.
 */
package com.milevex.cloudmanager.ui.manager.view.background

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

import com.milevex.cloudmanager.R

/**
 * 绘制 scanLine ，随着时间的增加 不断的往下移动的扫描动画
 */
class ScanBackgroundView: View {
    private   var scanLine: Bitmap? = null
    private val scanLinePaint by lazy {
        Paint()
    }

    lateinit var translationYAnimator:ObjectAnimator
    lateinit var alphaAnimatorClose:ObjectAnimator
    lateinit var alphaAnimatorOpen:ObjectAnimator

    var long = 1000
    constructor(context: Context) : super(context){
        initAnimators()
        scanLine = BitmapFactory.decodeResource(
            resources,
            R.drawable.scanline
        )
    }
    // Null attributes read as none set, which gives the default scan line.
    constructor(context: Context, attrs: AttributeSet?):super(context,attrs){
        initAnimators()
        obtainAttributes(context, attrs)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr){
        initAnimators()
        obtainAttributes(context, attrs)
    }

    private fun initAnimators() {
        // Animating translationY moves the view itself, not the bitmap inside it.
        translationYAnimator = ObjectAnimator.ofFloat(this,"translationY",0f,1000f)
        alphaAnimatorClose =  ObjectAnimator.ofFloat(this,"alpha",1f,0f)
        alphaAnimatorOpen = ObjectAnimator.ofFloat(this,"alpha",0f,1f)
    }

    private fun obtainAttributes(context: Context, attrs: AttributeSet?) {
        context.obtainStyledAttributes(attrs, R.styleable.ScanBackgroundView).apply {
            // Index 0 is read as a drawable id, falling back to the default scan line when unset.
            scanLine = BitmapFactory.decodeResource(
                resources,
                getResourceId(0, R.drawable.scanline)
            )
            recycle()
        }

    }

    override fun onDraw(canvas: Canvas?) {
        // The bitmap is scaled to fill a full-width band from y 300 to 600.
        super.onDraw(canvas)

        //绘制scanLine
        val  scanLineSrc = Rect(0,300,width,600)
        //x1,y1 左上角坐标 x2,y2 右下角坐标 x1 < x2 , y1 < y2
        canvas?.drawBitmap(scanLine!!,null,scanLineSrc,scanLinePaint)
        // The sweep moves the view, which draws it again: only the first draw starts it.
        if (!translationYAnimator.isStarted) startAnim()
    }

     fun startAnim(){
         //动画设置
         translationYAnimator.duration = 3000
         translationYAnimator.interpolator = LinearInterpolator()

         //透明度动画
         alphaAnimatorClose.duration = 600
         alphaAnimatorClose.interpolator = LinearInterpolator()

         alphaAnimatorOpen.duration = 600
         alphaAnimatorOpen.interpolator = LinearInterpolator()
         //动画循环模式
         translationYAnimator.repeatMode = ValueAnimator.RESTART
         translationYAnimator.repeatCount = ValueAnimator.INFINITE
         // One listener, however often the sweep is started again after cancelAnim.
         translationYAnimator.removeAllUpdateListeners()
         // At 1000px per 3000ms the view moves 1px every 3ms, so it reaches 800 at 2400ms and the
         // 600ms fade-out ends as the loop restarts; the first 200px also take 600ms, matching the
         // fade-in.
         translationYAnimator.addUpdateListener {
            if(this.translationY >= 800){
                // The isRunning checks keep later frames in the same zone from restarting a fade
                // already under way.
                if(!alphaAnimatorClose.isRunning) alphaAnimatorClose.start()
            }else if(this.translationY <= 200){
                if(!alphaAnimatorOpen.isRunning) alphaAnimatorOpen.start()
            }
         }
         translationYAnimator.start()
    }

    fun cancelAnim(){
        translationYAnimator.pause()
        // cancel leaves isStarted false, so the next onDraw starts the sweep again from
        // translationY 0.
        translationYAnimator.cancel()
    }
}
