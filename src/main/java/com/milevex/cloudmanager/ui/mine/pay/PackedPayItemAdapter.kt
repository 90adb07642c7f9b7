/*
 * Shows the "children" JSON array of one dataList entry, picked by itemPosition, as a
 * single-choice list of priced options. A list of Boolean flags holds one flag per child and
 * starts with the first child selected. A tap clears all flags, sets one and redraws; no listener
 * is told. setPosition moves to another entry and notifyState returns to entry 0, both rebuilding
 * the flags, while getCheckItem returns the chosen child's "pck_id".
 */
package com.milevex.cloudmanager.ui.mine.pay

import android.content.Context
import android.util.TypedValue
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.alibaba.fastjson.JSONObject
import com.android.origin.framework.network.getJSONArrayItemFields
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseAdapter

/** The property form of getCheckItem that PayActivity reads. */
val PackedPayItemAdapter.checkItem: String get() = getCheckItem()

class PackedPayItemAdapter(
    mContext: Context,
    val dataList: ArrayList<JSONObject>, var itemPosition: Int
) :
    BaseAdapter(mContext) {

    override fun setItemLayout(viewType: Int) = R.layout.item_pay_packed_child

    // An empty dataList gives zero rows; otherwise itemPosition must index an entry that has a
    // "children" array, and its size is the row count.
    override fun setItemCount() = if (dataList.isNotEmpty()) {
        dataList[itemPosition].getJSONArray("children").size
    } else {
        0
    }

    // Flags parallel to the current entry's children. They must be rebuilt whenever itemPosition
    // changes so their size matches setItemCount.
    val stateList = ArrayList<Boolean>()

    init {
        if (dataList.isNotEmpty()) {
            for (i in 0 until dataList[itemPosition].getJSONArray("children").size) {
                stateList.add(i == 0)
            }
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // The name and price text are set here before initialize styles them; a "price" of 30 is
        // shown as "¥30".
        holder.initialize(position) { it ->
            val title = it.getViewById<TextView>(R.id.title)
            val titleStr =
                dataList[itemPosition].getJSONArray("children")
                    .getJSONArrayItemFields(position, "pak_name")
            title.text = titleStr

            val info = it.getViewById<TextView>(R.id.price)
            val infoStr =
                dataList[itemPosition].getJSONArray("children")
                    .getJSONArrayItemFields(position, "price")
            info.text = "¥$infoStr"
        }
    }

    // Both branches set the background, price color, fake bold, price size and title color, so a
    // reused holder carries no styling from its other state.
    private fun BaseViewHolder.initialize(position: Int, play: (BaseViewHolder) -> Unit) {
        play(this)
        val rootView = getViewById<ConstraintLayout>(com.android.origin.R.id.constraint)
        if (stateList[position]) {
            rootView.setBackgroundResource(R.drawable.packed_pay_back)
            val info = getViewById<TextView>(R.id.price)
            info.setTextColor(info.context.resources.getColor(R.color.colorWhite, null))
            info.paint.isFakeBoldText = true
            // getDimension already returns pixels, so the unit is COMPLEX_UNIT_PX; the default sp
            // unit would scale the value a second time.
            info.setTextSize(TypedValue.COMPLEX_UNIT_PX, info.context.resources.getDimension(R.dimen.sp_48))
            val title = getViewById<TextView>(R.id.title)
            title.setTextColor(rootView.resources.getColor(R.color.colorWhite, null))
        } else {
            rootView.setBackgroundResource(R.drawable.packed_pay_false)
            val info = getViewById<TextView>(R.id.price)
            info.setTextColor(info.context.resources.getColor(R.color.colorFontDarkGrey, null))
            info.paint.isFakeBoldText = false
            info.setTextSize(TypedValue.COMPLEX_UNIT_PX, info.context.resources.getDimension(R.dimen.sp_36))
            val title = getViewById<TextView>(R.id.title)
            title.setTextColor(rootView.resources.getColor(R.color.colorFontBlack, null))
        }

        rootView.setOnClickListener {
            setCheck(position)
        }
    }

    // Keeps only one child selected and redraws every row; unlike the parent-list adapter, it
    // calls no listener.
    private fun setCheck(position: Int) {
        for (i in 0 until stateList.size) {
            stateList[i] = false
        }
        stateList[position] = true
        notifyDataSetChanged()
    }

    // Returns the "pck_id" of the first selected child, or "" when no flag is set, for example
    // when the entry has no children or dataList is empty.
    fun getCheckItem(): String {
        for (i in 0 until stateList.size) {
            if (stateList[i]) {
                return dataList[itemPosition].getJSONArray("children")
                    .getJSONArrayItemFields(i, "pck_id")
            }
        }
        return ""
    }

    // Has no emptiness or bounds check: a position outside dataList throws in the loop, after
    // itemPosition has already been changed and the flags cleared.
    fun setPosition(position: Int) {
        this.itemPosition = position
        stateList.clear()
        for (i in 0 until dataList[this.itemPosition].getJSONArray("children").size) {
            stateList.add(i == 0)
        }
        notifyDataSetChanged()
    }

    // Returns to entry 0 with its first child selected. The isNotEmpty guard lets it run on an
    // empty dataList, leaving no flags and zero rows.
    fun notifyState() {
        this.itemPosition = 0
        stateList.clear()
        if (dataList.isNotEmpty()) {
            for (i in 0 until dataList[this.itemPosition].getJSONArray("children").size) {
                stateList.add(i == 0)
            }
        }
        notifyDataSetChanged()
    }
}
