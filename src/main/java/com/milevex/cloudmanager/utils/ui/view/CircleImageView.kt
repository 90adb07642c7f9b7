/*
 * Displays its image cropped to a centered circle. Each image setter stores a Bitmap copy of the
 * new image in mbitmap, and onDraw converts the current drawable if that cache is empty. onDraw
 * then fills a circle with paint and draws the output of drawCircleBitmap over it.
 * drawCircleBitmap scales the bitmap so its shorter side equals the diameter, then keeps only the
 * circular center of that square.
 */
package com.milevex.cloudmanager.utils.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView

import kotlin.math.min

class CircleImageView : AppCompatImageView {

	private val rect: Rect = Rect()
	var paint: Paint? = null
	private var mbitmap: Bitmap? = null
	var mScaleType: ImageView.ScaleType? = null

	constructor(context: Context?) : super(context!!) {
		init()
	}

	constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
		init()
	}

	private fun init() {
		mScaleType = scaleType
		paint = Paint()
		paint!!.isAntiAlias = true
		paint!!.color = Color.BLACK
	}

	override fun onDraw(canvas: Canvas) {
		// Nothing is drawn without a drawable or before layout has given the view a size.
		val drawable: Drawable = drawable ?: return
		if (width == 0 || height == 0) {
			return
		}
		// A setter called from the superclass constructor runs before this class's property
		// initializers, which then reset mbitmap to null, so the conversion is retried here.
		if (mbitmap == null) {
			mbitmap = DrawableToBitmap(drawable)
		}
		if (mbitmap == null) {
			return
		}
		// The radius comes from the shorter side: a 200x100 view gives radius 50, centered at
		// (100, 50).
		val radius: Int = min(width, height) / 2
		val x = (width / 2).toFloat()
		val y = (height / 2).toFloat()
		canvas.drawCircle(x, y, radius.toFloat(), paint!!)

		// 左边距、上边距
		val space_x = (width / 2 - radius)
		// These offsets center the diameter-sized square: 200x100 gives space_x 50 and space_y 0.
		val space_y = (height / 2 - radius)

		// A new masked bitmap is built on every draw.
		canvas.drawBitmap(drawCircleBitmap(mbitmap!!, radius), space_x.toFloat(), space_y.toFloat(), paint)
	}

	override fun setScaleType(scaleType: ImageView.ScaleType) {
		super.setScaleType(scaleType)
		mScaleType = scaleType
	}

	override fun setImageBitmap(bm: Bitmap) {
		super.setImageBitmap(bm)
		// Each setter replaces the cache so the next draw uses the new image.
		mbitmap = bm
	}

	override fun setImageDrawable(drawable: Drawable?) {
		super.setImageDrawable(drawable)
		mbitmap = DrawableToBitmap(drawable)
	}

	override fun setImageResource(resId: Int) {
		super.setImageResource(resId)
		mbitmap = DrawableToBitmap(context, resId)
	}

	override fun setImageURI(uri: Uri?) {
		super.setImageURI(uri)
		mbitmap = DrawableToBitmap(drawable)
	}

	companion object {
		/**
		 * 做成圆形照片
		 */
		fun drawCircleBitmap(bmp: Bitmap, radius: Int): Bitmap {
			var bitmap = bmp
			// Example with radius 50: a 300x150 bitmap is wider than tall, so it is scaled to
			// 200x100.
			if (bitmap.width != radius * 2 || bitmap.height != radius * 2) {
				val small: Double = (radius * 2).toDouble()
				when {
					// 宽大于高，按比例缩放，高等于直径
					bitmap.width > bitmap.height -> {
						bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * small / bitmap.height).toInt(), (small).toInt(), false)
					}
					// 宽小于高，按比例缩放，宽等于直径
					bitmap.width < bitmap.height -> {
						bitmap = Bitmap.createScaledBitmap(bitmap, (small).toInt(), (small / bitmap.width * bitmap.height).toInt(), false)
					}
					else -> {
						bitmap = Bitmap.createScaledBitmap(bitmap, (small).toInt(), (small).toInt(), false)
					}
				}
			}
			// ARGB_8888 lets the corners outside the circle stay transparent.
			val output: Bitmap = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888)
			val canvas = Canvas(output)
			canvas.drawARGB(0, 0, 0, 0)
			val paint = Paint()
			paint.color = Color.WHITE
			paint.isAntiAlias = true
			paint.isFilterBitmap = true
			paint.isDither = true
			canvas.drawCircle(radius.toFloat(), radius.toFloat(), radius.toFloat(), paint)
			// With SRC_IN, bitmap pixels are kept only where the white circle was already drawn.
			paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
			// 从中间取一个直径大小的正方形
			val rect = Rect()
			// For the 200x100 example, the source rect is (50, 0, 150, 100), the middle 100x100
			// square.
			if (bitmap.width >= bitmap.height) {
				rect.set(
					bitmap.width / 2 - radius,
					0,
					bitmap.width / 2 + radius,
					2 * radius
				)
			} else {
				rect.set(
					0,
					bitmap.height / 2 - radius,
					2 * radius,
					bitmap.height / 2 + radius
				)
			}
			canvas.drawBitmap(
				bitmap,
				rect,
				Rect(
					0,
					0,
					2 * radius,
					2 * radius
				), paint
			)
			// Only a scaled copy is recycled; the given bitmap is the view's cached one.
			if (bitmap !== bmp) bitmap.recycle()
			return output
		}

		/**
		 * A BitmapDrawable hands back its own bitmap. Any other drawable is rendered into a new
		 * bitmap at its intrinsic size.
		 */
		fun DrawableToBitmap(drawable: Drawable?): Bitmap? {
			if (drawable == null) {
				return null
			}
			if (drawable is BitmapDrawable) {
				return drawable.bitmap
			}
			val bitmap: Bitmap = if (drawable is ColorDrawable) {
				Bitmap.createBitmap(
					2,
					2,
					Bitmap.Config.ARGB_8888
				)
			} else {
				Bitmap.createBitmap(
					drawable.intrinsicWidth,
					drawable.intrinsicHeight,
					Bitmap.Config.ARGB_8888
				)
			}
			val canvas = Canvas(bitmap)
			drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
			drawable.draw(canvas)
			return bitmap
		}

		fun DrawableToBitmap(mContext: Context, id: Int): Bitmap? {
			// Null for a vector or other XML drawable; onDraw then converts the drawable instead.
			return BitmapFactory.decodeResource(mContext.resources, id)
		}
	}
}
