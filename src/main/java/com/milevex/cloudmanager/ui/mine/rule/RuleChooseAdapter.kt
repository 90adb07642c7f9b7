/*
 * Shows a list of project names in which at most one row is chosen (the first, by default) and
 * drawn in bold. Tapping a row moves the choice there and rebinds every row. Each time the chosen
 * row is bound, its "model" array is passed to dataListener, so the listener runs on each rebind
 * of that row and not just once per tap.
 */
package com.milevex.cloudmanager.ui.mine.rule

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView

import com.alibaba.fastjson.JSONArray
import com.android.origin.framework.network.getJSONFields
import com.android.origin.framework.network.getSecureJSONArray
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseAdapter

class RuleChooseAdapter(context: Context, private val dataArray: JSONArray) : BaseAdapter(context) {
    /**
     * One flag per row, built in init with only index 0 true, so the first project starts chosen;
     * an empty array leaves this list empty.
     */
    val chooseList = ArrayList<Boolean>()
    var dataListener: ((JSONArray) -> Unit)? = null

    init {
        for (i in 0 until dataArray.size) {
            if (i == 0) {
                chooseList.add(true)
            } else {
                chooseList.add(false)
            }
        }
    }

    override fun setItemCount(): Int {
        return dataArray.size
    }

    override fun setItemLayout(viewType: Int): Int {
        return R.layout.item_rule_choose
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val textView: TextView = holder.getViewById(R.id.textView) as TextView
        val itemObject = dataArray.getJSONObject(position)
        textView.text = itemObject.getJSONFields("project_name")
        if (chooseList[position]) {
            textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        } else {
            textView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
        }
        textView.setOnClickListener {
            // Clears every flag except the tapped position, so one row stays chosen;
            // notifyDataSetChanged then rebinds all rows so the bold style and the listener call
            // follow the new choice.
            for (i in 0 until dataArray.size) {
                if (i == position) {
                    chooseList[position] = true
                } else {
                    chooseList[i] = false
                }
            }
            notifyDataSetChanged()
        }
        // This runs on every bind of the chosen row, such as after a tap or a scroll, and sends
        // its model array again each time; a null dataListener skips it.
        if (chooseList[position]) {
            dataListener?.let {
                val modelObject = dataArray.getJSONObject(position)
                it(modelObject.getSecureJSONArray("model"))
            }
        }
    }

}
