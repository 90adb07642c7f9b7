/*
 * A RecyclerView that calls mLoadingListener when a scroll reaches the end of its items.
 * onScrollStateChanged records the latest scroll state, and onScrolled checks the last visible
 * position for linear and staggered-grid layout managers. The listener is called only while the
 * user is dragging or the list is settling. Other layout managers never trigger it. The view also
 * holds a text paint and an empty-data message that can be replaced through setEmptyAlert.
 */
package com.milevex.cloudmanager.utils.ui.view

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.milevex.cloudmanager.R

class ZebraLoadRecyclerView : RecyclerView {

    val textPaint by lazy {
        Paint().apply {
            textSize = resources.getDimension(R.dimen.sp_24)
            color = resources.getColor(R.color.colorBlue, null)
        }
    }

    /**
     * Starts at -1, which matches no scroll state, so no load fires before the first state change.
     */
    private var mScrollState = -1

    var mLoadingListener: (() -> Unit)? = null
    var mEmptyAlert: String = "暂无数据~"

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    override fun onScrollStateChanged(state: Int) {
        mScrollState = state
    }


    override fun onViewAdded(child: View?) {

        super.onViewAdded(child)
    }

    override fun onScrolled(dx: Int, dy: Int) {

        val layoutManager = layoutManager
        when (layoutManager) {
            is LinearLayoutManager -> {
                val itemCount = layoutManager.itemCount
                if (itemCount <= 0)
                    return
                val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
                // With 20 items and last visible position 19, 20 == 19 + 1 holds. The listener
                // runs on each onScrolled call that meets this condition, not once per arrival at
                // the end.
                if (itemCount == lastVisiblePosition + 1) {
                    if (mScrollState == SCROLL_STATE_DRAGGING || mScrollState == SCROLL_STATE_SETTLING)
                        mLoadingListener?.invoke()
                }
            }
            is StaggeredGridLayoutManager -> {
                val itemCount = layoutManager.itemCount
                if (itemCount <= 0) return
                val lastPositions = layoutManager.findLastCompletelyVisibleItemPositions(null)
                // Only the last entry of the per-span array is compared, and it counts only fully
                // visible items. With 2 spans returning [18, 19] and 20 items, the load fires.
                if (itemCount == lastPositions[lastPositions.size - 1] + 1) {
                    if (mScrollState == SCROLL_STATE_DRAGGING || mScrollState == SCROLL_STATE_SETTLING)
                        mLoadingListener?.invoke()
                }
            }
        }
    }


    fun setLoadingListener(loadingListener: () -> Unit) {
        mLoadingListener = loadingListener
    }

    fun setEmptyAlert(string: String) {
        mEmptyAlert = string
    }

    override fun setItemAnimator(animator: ItemAnimator?) {
        super.setItemAnimator(animator)
    }
}
