package com.android.origin.media.widget

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

/**
 * The surface a camera preview is drawn on. It holds no camera itself: Scan opens the camera and
 * shows its preview here once the surface exists.
 */
class CameraView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SurfaceView(context, attrs, defStyleAttr)
