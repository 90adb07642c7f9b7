/*
 * Adds a click listener that ignores taps arriving too soon after the previous one, and a one-call
 * setup for pull-to-refresh layouts.
 */
package com.milevex.cloudmanager.utils.ui.extend

import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.milevex.cloudmanager.R

/**
 * View扩展
 */
fun View.setOnIntervalClickListener(
        interval: Int = 1000, isBusy: (() -> Unit)? = null, click: () -> Unit
) {
    var lastClickTime: Long = 0
    if (System.currentTimeMillis() - lastClickTime >= interval) {
        this.setOnClickListener {
            if (System.currentTimeMillis() - lastClickTime >= interval) {
                click()
            } else {
                isBusy?.invoke()
            }
            // The time is reset on every tap, ignored ones included, so rapid tapping keeps clicks
            // blocked until a full interval passes with no tap.
            lastClickTime = System.currentTimeMillis()
        }
    }
}
fun SwipeRefreshLayout.init(onRefreshListener: () -> Unit) {
    this.setOnRefreshListener { onRefreshListener() }
    this.setColorSchemeColors(resources.getColor(R.color.colorBlue, null))
}
