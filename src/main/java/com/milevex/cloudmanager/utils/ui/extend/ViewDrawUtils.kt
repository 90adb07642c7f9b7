/*
 * Converts a Float given in dp to pixels using the system display metrics.
 */
package com.milevex.cloudmanager.utils.ui.extend

import android.content.res.Resources
import android.util.TypedValue

/**
 * 简便的 dp -> px 单位转换
 */
fun Float.px(): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics
    )
}
