/*
 * Flat adapter that shows each entry's "kpi_name" in item_rule_two; RuleGroupAdapter builds one
 * for every group row from that group's second_level array.
 */
package com.milevex.cloudmanager.ui.mine.rule

import android.content.Context

import androidx.appcompat.widget.AppCompatTextView

import com.alibaba.fastjson.JSONArray
import com.android.origin.framework.network.getJSONArrayItemFields
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseAdapter

class RuleItemAdapter(
    context: Context,
    private val dataArray: JSONArray
) : BaseAdapter(context) {
    var clickListener: (() -> Unit)? = null

    override fun setItemCount(): Int {
        return dataArray.size
    }

    override fun setItemLayout(viewType: Int): Int {
        return R.layout.item_rule_two
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val title: AppCompatTextView = holder.getViewById(R.id.title) as AppCompatTextView
        // The text is read by row position and key from the array that was passed in.
        title.text = dataArray.getJSONArrayItemFields(position, "kpi_name")
    }

}
