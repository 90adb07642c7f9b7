/*
 * Draws a filled rounded panel with a small upward notch near its top-right corner. When the item
 * count is two, a grey line splits the panel across the middle. The count comes from the view's
 * first styled attribute at construction, and initView fills image and text lists that must match
 * it. isLegitimacy is the shared check: initView passes true, so a mismatch throws and a match
 * triggers a redraw, while onDraw uses the defaults and only logs.
 */
package com.milevex.cloudmanager.ui.manager.view.background

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.View

import com.milevex.cloudmanager.R

class PopWindowShowView(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {

    private val paint by lazy {
        Paint().apply {
            isAntiAlias = true
            color = resources.getColor(R.color.popBack,null)
            style = Paint.Style.FILL_AND_STROKE
        }
    }
    private val imagePaint by lazy {Paint()}
    private var topImage = BitmapFactory.decodeResource(
        resources,
        R.drawable.ic_scan
    )
    private var bottomImage = BitmapFactory.decodeResource(
        resources,
        R.drawable.ic_search
    )
    private var topText :String? = null
    private var bottomText:String? = null

    private var mImageList:ArrayList<Bitmap> = ArrayList()
    private var mTextList:ArrayList<String> = ArrayList()

    /**
     * Built on first access, during the first onDraw, so it takes the laid-out width then and
     * stays fixed afterwards; with width 300 the triangle runs from (240,20) up to (250,10) and
     * down to (260,20).
     */
    private val path by lazy {
        Path().apply {
            moveTo(width - 60f, 20f)
            rLineTo(10f, -10f)
            rLineTo(10f, 10f)
        }
    }
    private var mItemSize = 2
    init {

        obtainAttributes(context, attributeSet)
    }

    /**
     * A missing attribute fails on the non-null assertion and non-numeric text throws
     * NumberFormatException, both during construction.
     */
    private fun obtainAttributes(context: Context, attrs: AttributeSet) {
            context.obtainStyledAttributes(attrs, R.styleable.PopWindowShowView).run {
                val itemSize = getString(0)
                mItemSize = Integer.parseInt(itemSize!!)
                recycle()
            }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        //首先绘制背景
        // x0,y0 表示左上角x,y 坐标
        // x1,y1 表示右下角x,y标
        //rx 表示x轴上的圆角半径 ry同理
        canvas?.run {
            // The body starts 20px down, leaving the top band for the notch.
            drawRoundRect(0f,20f,width.toFloat(),height.toFloat(),20f,20f,paint)
            //绘制小角
            drawPath(path,paint)
            // With height 220 the divider's y is (220-20)/2+20 = 120, halfway between 20 and 220;
            // integer division drops an odd half pixel.
            if(mItemSize == 2){
                //绘制分割线
                canvas.drawLine(
                    0f,((height - 20) / 2 + 20).toFloat(),
                    width.toFloat(),((height - 20) / 2 + 20).toFloat(),
                    Paint(paint).apply {
                        color = Color.parseColor("#414141")
                        strokeWidth = 2f
                    }
                )
                isLegitimacy {

                }
            }
        }
    }

    /**
     * 对外的初始化方法
     */
    fun initView(imageList : ArrayList<Int>,textList: ArrayList<String>){
        // The lists are replaced, not appended, so repeated calls keep only the latest items.
        if(!mImageList.isEmpty()) mImageList.clear()
        imageList.forEach {
            resources.getDrawable(it,null).apply {
                val bitmap = drawableToBitmap(this)
                bitmap?.let {
                    mImageList.add(it)
                }
            }
        }

        if(!mTextList.isEmpty()) mTextList.clear()
        mTextList.addAll(textList)
        isLegitimacy(true){
            invalidate()
        }
    }

    private fun isLegitimacy(throwBoolean: Boolean = false,success:()->Unit){
        Log.e("PopWindowShowView","mItemSize: $mItemSize\t mImageList: ${mImageList.size}\t mTextList: ${mTextList.size}")

        // success runs only when both lists hold exactly mItemSize entries; otherwise nothing
        // happens unless throwBoolean is set.
        if(mImageList.size !=mItemSize || mTextList.size != mItemSize){
            if(throwBoolean)throw RuntimeException("初始化图片文字数量与itemSize数量不符")
        }else{
            success()
        }
    }

    /**
     * Drawable转化为Bitmap
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap? {
        if (drawable is BitmapDrawable) {
            return drawable.bitmap
        }

        // Other drawables are rendered at their intrinsic size; one reporting no size (-1) makes
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }
}
