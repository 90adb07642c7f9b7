/*
 * Shows rule groups with a title and a "共N项" count, each holding a nested list of its second_level
 * items. Tapping a group header toggles the row's height between a collapsed dp_56 and dp_56 plus
 * dp_46 per sub item, by writing layoutParams.height and calling requestLayout. startNotify sets a
 * flag so that the next pass of binds collapses any expanded row; binding the last position clears
 * the flag.
 */
package com.milevex.cloudmanager.ui.mine.rule

import android.content.Context
import android.view.View

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONArray
import com.android.origin.framework.network.getJSONArrayItemFields
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseAdapter

class RuleGroupAdapter(
    context: Context,
    private val dataArray: JSONArray
) : BaseAdapter(context) {
    /**
     * Set by startNotify and cleared when the last position binds; while it is true, binding
     * shrinks any row taller than dp_56.
     */
    private var notify = false
    /**
     * Read by updateView only when it is called with lastSize 0.
     */
    var changeSize: Float = 0F
    var clickListener: (() -> Unit)? = null

    override fun setItemCount(): Int {
        return dataArray.size
    }

    override fun setItemLayout(viewType: Int): Int {
        return R.layout.item_rule_one
    }

    fun startNotify() {
        notify = true
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val count: AppCompatTextView = holder.getViewById(R.id.count) as AppCompatTextView
        count.text = "共${dataArray.getJSONArrayItemFields(position, "second_count")}项"
        val title: AppCompatTextView = holder.getViewById(R.id.title) as AppCompatTextView
        title.text = dataArray.getJSONArrayItemFields(position, "model_name")

        val constraint: ConstraintLayout =
            holder.getViewById(com.android.origin.R.id.constraint) as ConstraintLayout

        if (notify) {
            // A row counts as expanded when its current height is greater than the collapsed dp_56
            // size in pixels.
            if (holder.itemView.layoutParams.height > constraint.resources.getDimension(R.dimen.dp_56)
                    .toInt()
            ) {
                updateView(
                    holder.itemView,
                    constraint.resources.getDimension(R.dimen.dp_56).toInt()
                )
            }
            // The collapse pass ends once the final position has been bound.
            if (position == dataArray.size - 1) {
                notify = false
            }
        }

        // Toggle between collapsed height and the height needed for all sub items
        constraint.setOnClickListener {
            if (holder.itemView.layoutParams.height > constraint.resources.getDimension(R.dimen.dp_56)
                    .toInt()
            ) {
                updateView(
                    holder.itemView,
                    constraint.resources.getDimension(R.dimen.dp_56).toInt()
                )
            } else {
                val itemObject = dataArray.getJSONObject(position)
                val kpiDictList = itemObject.getJSONArray("second_level")
                // Expanded height is dp_56 plus dp_46 per second_level entry; for example, three
                // entries give 56 + 3 × 46 = 194 dp, computed in pixels and truncated by toInt.
                updateView(
                    holder.itemView,
                    (constraint.resources.getDimension(R.dimen.dp_56) + kpiDictList.size * constraint.resources.getDimension(
                        R.dimen.dp_46
                    )).toInt()
                )
            }
        }
        val recyclerView: RecyclerView = holder.getViewById(R.id.recyclerView) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        val itemObject = dataArray.getJSONObject(position)
        val kpiDictList = itemObject.getJSONArray("second_level")
        // A new layout manager and RuleItemAdapter are made on every bind, so a recycled holder
        // always shows this position's own second_level array.
        val recordAdapter = RuleItemAdapter(recyclerView.context, kpiDictList)
        recyclerView.adapter = recordAdapter
    }

    /**
     * With lastSize 0 it falls back to changeSize; requestLayout is needed because setting
     * layoutParams.height alone does not trigger a new measure.
     */
    private fun updateView(itemView: View, lastSize: Int = 0) {
        if (lastSize == 0) {
            itemView.layoutParams.height = changeSize.toInt()
        } else {
            itemView.layoutParams.height = lastSize
        }
        itemView.requestLayout()
    }
}
