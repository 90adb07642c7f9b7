package com.android.origin.media.core.scan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.io.IOException

/**
 * QR codes with ZXing: reads one from a picture file and draws one as a bitmap.
 */
object Code {

    /**
     * Pictures are scaled down until neither side exceeds this, which keeps memory low and still
     * leaves a code that fills part of a photo readable.
     */
    private const val MAX_SIDE = 1024

    /**
     * Decodes the QR code in the picture at path, on the calling thread. onSuccess gets the ZXing
     * result and its text; onFail runs when there is no picture at path or no readable code in it.
     */
    fun analyzeImage(path: String?, onFail: () -> Unit, onSuccess: (Result, String) -> Unit) {
        val bitmap = path?.let { decodeScaled(it) }
        if (bitmap == null) {
            onFail()
            return
        }
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        val result = try {
            decode(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: ReaderException) {
            null
        }
        if (result == null) onFail() else onSuccess(result, result.text)
    }

    /**
     * A black-on-white QR code for text, width x height pixels, with a one-module quiet zone.
     */
    fun createImage(text: String, width: Int, height: Int): Bitmap {
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.MARGIN to 1
        )
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints)
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                pixels[y * width + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, width, 0, 0, width, height)
        }
    }

    /**
     * Shared with Scan: QR codes only, trying harder at the cost of speed.
     */
    internal fun decode(bitmap: BinaryBitmap): Result =
        MultiFormatReader().decode(
            bitmap, mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                DecodeHintType.TRY_HARDER to true,
                DecodeHintType.CHARACTER_SET to "UTF-8"
            )
        )

    private fun decodeScaled(path: String): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        decode(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
        return decode(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /** The picture file read through a plain stream; an unreadable file gives null. */
    private fun decode(path: String, options: BitmapFactory.Options): Bitmap? = try {
        File(path).inputStream().use { BitmapFactory.decodeStream(it, null, options) }
    } catch (e: IOException) {
        null
    }
}
