package com.android.origin.media.core.scan

import android.app.Activity
import android.hardware.Camera
import android.view.Surface
import android.view.SurfaceHolder
import com.android.origin.media.widget.CameraView
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import java.io.IOException

/**
 * Live QR scanning: the back camera previews into cameraView and every preview frame is searched
 * for a QR code. startCamera opens the camera, stopCamera releases it; call them from onResume and
 * onPause. Frames are decoded on the thread that delivers them (the one that called startCamera).
 */
@Suppress("DEPRECATION")
class Scan(private val activity: Activity, private val cameraView: CameraView) {

    private var camera: Camera? = null
    private var scanResult: ((String) -> Unit)? = null

    /**
     * The text last handed to scanResult. The same code stays in front of the lens for many
     * frames, so a text is reported once, until another one is read or the camera restarts.
     */
    private var lastResult: String? = null

    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            camera?.let { startPreview(it, holder) }
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            camera?.stopPreview()
        }
    }

    init {
        cameraView.holder.addCallback(surfaceCallback)
    }

    /**
     * Receives the text of each QR code read from the preview.
     */
    fun setScanResult(scanResult: (String) -> Unit) {
        this.scanResult = scanResult
    }

    /**
     * Opens the back camera and starts decoding frames. The preview starts now if the surface
     * exists, else when it is created. Without a usable camera (none, or in use, or no permission)
     * nothing happens.
     */
    fun startCamera() {
        if (camera != null) return
        val opened = try {
            Camera.open()
        } catch (e: RuntimeException) {
            null
        } ?: return
        camera = opened
        lastResult = null
        opened.parameters = opened.parameters.apply {
            if (supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
                focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            }
        }
        opened.setDisplayOrientation(displayOrientation())
        val size = opened.parameters.previewSize
        val width = size.width
        val height = size.height
        opened.setPreviewCallback { data, _ -> onFrame(data, width, height) }
        if (cameraView.holder.surface?.isValid == true) {
            startPreview(opened, cameraView.holder)
        }
    }

    /**
     * Stops the preview and releases the camera for other apps.
     */
    fun stopCamera() {
        camera?.run {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    /**
     * A surface the camera cannot draw on leaves the preview (and so the scanning) off.
     */
    private fun startPreview(camera: Camera, holder: SurfaceHolder) {
        try {
            camera.setPreviewDisplay(holder)
        } catch (e: IOException) {
            return
        }
        camera.startPreview()
    }

    /**
     * data is an NV21 frame; its first width x height bytes are the luminance that ZXing reads.
     */
    private fun onFrame(data: ByteArray?, width: Int, height: Int) {
        if (data == null || camera == null) return
        val source = PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
        val text = try {
            Code.decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            return
        }
        if (text != lastResult) {
            lastResult = text
            scanResult?.invoke(text)
        }
    }

    /**
     * Turns the back camera's sensor image upright for the current screen rotation.
     */
    private fun displayOrientation(): Int {
        var sensor = 90
        val info = Camera.CameraInfo()
        for (id in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(id, info)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                sensor = info.orientation
                break
            }
        }
        val screen = when (activity.windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        return (sensor - screen + 360) % 360
    }
}
