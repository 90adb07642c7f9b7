/*
 * Shows a list of people from a JSON array, one row each, with portrait, name, the project in use,
 * score, a marker for the current user and pin controls. Every field is read by row position
 * through getJSONArrayItemFields, including inside the click handlers, so a tap reads whatever the
 * array holds at that index when it is tapped. Taps are passed out through two optional callbacks
 * that the owner assigns. is_top "1" means pinned and "2" means not pinned, and it sets the tag,
 * the toggle text and colour, and a divider after the last pinned row.
 */
package com.milevex.cloudmanager.ui.home

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

import com.alibaba.fastjson.JSONArray
import com.android.origin.framework.network.getJSONArrayItemFields
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseAdapter
import com.milevex.cloudmanager.utils.setHTTPImage

class HomeDataListAdapter(
    context: Context,
    private val mDataArray: JSONArray,
) : BaseAdapter(context) {
    override fun setItemLayout(viewType: Int): Int {
        return R.layout.item_person
    }

    override fun setItemCount(): Int {
        return mDataArray.size
    }

    /**
     * Called on a row tap with user_id, name, portrait and project_name, in that order; while it
     * is null, taps do nothing.
     */
    var clickListener: ((String, String, String, String) -> Unit)? = null
    /**
     * Called with the is_top value to switch to, followed by user_id: "1" to pin an unpinned row,
     * "2" to unpin a pinned one.
     */
    var topListener: ((String, String) -> Unit)? = null

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        (holder.getViewById(R.id.image) as ImageView).setHTTPImage(
            mDataArray.getJSONArrayItemFields(position, "portrait")
        )
        (holder.getViewById(R.id.ceNameTV) as AppCompatTextView).text =
            mDataArray.getJSONArrayItemFields(position, "name")
        (holder.getViewById(R.id.cePerson) as AppCompatTextView).text =
            if (mDataArray.getJSONArrayItemFields(position, "project_name").isNotBlank()) {
                "正在使用：" + mDataArray.getJSONArrayItemFields(position, "project_name")
            } else {
                "暂未使用评分规则"
            }
        (holder.getViewById(R.id.numberView) as AppCompatTextView).text =
            mDataArray.getJSONArrayItemFields(position, "score")
        (holder.getViewById(R.id.meView) as AppCompatTextView).visibility =
            if (mDataArray.getJSONArrayItemFields(
                    position,
                    "is_me"
                ) == "2"
            ) View.GONE else View.VISIBLE
        // Any value other than "1" or "2" falls to the error branch below.
        val isTop = mDataArray.getJSONArrayItemFields(position, "is_top")
        (holder.getViewById(R.id.topTagView) as AppCompatTextView).visibility =
            if (isTop == "1") View.VISIBLE else View.GONE
        val topTextView = (holder.getViewById(R.id.topTextView) as AppCompatTextView)
        // Each branch sets text, colour and a listener, because a reused row view would otherwise
        // keep the previous row's settings.
        if (isTop == "2") {
            topTextView.text = "置顶"
            topTextView.setTextColor(Color.parseColor("#5B76D8"))
            topTextView.setOnClickListener {
                // The value passed is the opposite of the current is_top, so the callback receives
                // the requested new state.
                topListener?.let { it1 ->
                    it1(
                        "1", mDataArray.getJSONArrayItemFields(position, "user_id")
                    )
                }
            }
        } else if (isTop == "1") {
            topTextView.text = "取消置顶"
            topTextView.setTextColor(Color.parseColor("#D85B5B"))
            topTextView.setOnClickListener {
                topListener?.let { it1 ->
                    it1(
                        "2", mDataArray.getJSONArrayItemFields(position, "user_id")
                    )
                }
            }
        } else {
            topTextView.text = "错误Code"
            topTextView.setTextColor(Color.parseColor("#000000"))
            // An empty listener replaces any handler left on a reused view, so tapping an error
            // row calls nothing.
            topTextView.setOnClickListener {
            }
        }

        (holder.getViewById(com.android.origin.R.id.constraint) as ConstraintLayout).setOnClickListener {
            // The four fields are read when the row is tapped, not when it is bound.
            clickListener?.let { it1 ->
                it1(
                    mDataArray.getJSONArrayItemFields(position, "user_id"),
                    mDataArray.getJSONArrayItemFields(position, "name"),
                    mDataArray.getJSONArrayItemFields(position, "portrait"),
                    mDataArray.getJSONArrayItemFields(position, "project_name")
                )
            }
        }
        // Divider after the last pinned item
        holder.getViewById<View>(R.id.line).visibility =
            if (position < mDataArray.size - 1 && isTop == "1" && mDataArray.getJSONArrayItemFields(
                    position + 1,
                    "is_top"
                ) == "2"
            ) {
                // For is_top values 1, 1, 2, only position 1 shows the divider; the size check
                // stops the last row from reading position + 1.
                View.VISIBLE
            } else {
                View.GONE
            }
    }

}
