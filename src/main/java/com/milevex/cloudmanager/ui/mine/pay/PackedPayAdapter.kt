/*
 * Shows package entries from JSON objects as a single-choice list, where the selected row gets its
 * own background and text colors. A list of Boolean flags runs parallel to dataList and starts
 * with the first row selected. Binding reads these flags to style each row. A tap rewrites the
 * flags, reports the new index through checkChangeListener and redraws every row. getCheckItem
 * reads the choice back, and notifyState resets it to the first row after dataList's contents
 * change.
 */
package com.milevex.cloudmanager.ui.mine.pay

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.alibaba.fastjson.JSONObject
import com.android.origin.framework.network.getJSONFields
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseAdapter

class PackedPayAdapter(mContext: Context, val dataList: ArrayList<JSONObject>) :
    BaseAdapter(mContext) {

    override fun setItemLayout(viewType: Int) = R.layout.item_pay_packed

    override fun setItemCount() = dataList.size

    /**
     * One flag per entry of dataList, true only for the selected row. Its size is set only in init
     * and notifyState, so if dataList grows, notifyState must run before binding or
     * stateList[position] reads past the end.
     */
    val stateList = ArrayList<Boolean>()

    /**
     * Gets the tapped index after the flags change but before the rows redraw; when it is null, no
     * one is told.
     */
    var checkChangeListener: ((position: Int) -> Unit)? = null

    init {
        // Row 0 starts selected; for an empty dataList no flag is added and nothing is selected.
        for (i in 0 until dataList.size) {
            stateList.add(i == 0)
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // The block sets the plain name and intro first; initialize then replaces the title with a
        // styled copy, so the block's text must be set before the styling runs.
        holder.initialize(position) { it ->
            val title = it.getViewById<TextView>(R.id.title)
            val titleStr = dataList[position].getJSONFields("name")
            title.text = titleStr

            val info = it.getViewById<TextView>(R.id.info)
            val infoStr = dataList[position].getJSONFields("introduce")
            info.text = infoStr
        }
    }

    /**
     * Applies the selected or unselected look to one row. Both branches set the background, the
     * title spans and the intro color, so a holder bound earlier in the other state keeps no
     * leftover styling.
     */
    private fun BaseViewHolder.initialize(position: Int, play: (BaseViewHolder) -> Unit) {
        play(this)
        val rootView = getViewById<ConstraintLayout>(com.android.origin.R.id.constraint)
        if (stateList[position]) {
            rootView.setBackgroundResource(R.drawable.packed_pay_true)
            val titleStr = dataList[position].getJSONFields("name")
            val title = getViewById<TextView>(R.id.title)
            val textSpan = SpannableString(titleStr)
            textSpan.setSpan(
                StyleSpan(Typeface.BOLD),
                0, titleStr.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            // The two color spans split the name at five characters, with minOf keeping both ends
            // inside the string: an 8-character name gets 0..5 and 5..8, while a 3-character name
            // gets 0..3 and an empty 3..3 range.
            textSpan.setSpan(
                ForegroundColorSpan(
                    rootView.resources.getColor(
                        R.color.colorFontBlack,
                        null
                    )
                ),
                0,
                minOf(5, titleStr.length),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            textSpan.setSpan(
                ForegroundColorSpan(
                    rootView.resources.getColor(
                        R.color.colorFontBlack,
                        null
                    )
                ),
                minOf(5, titleStr.length),
                titleStr.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            title.text = textSpan
            val info = getViewById<TextView>(R.id.info)
            info.setTextColor(rootView.resources.getColor(R.color.colorFontBlack, null))
        } else {
            rootView.setBackgroundResource(R.drawable.packed_pay_false)
            val titleStr = dataList[position].getJSONFields("name")
            val title = getViewById<TextView>(R.id.title)
            val textSpan = SpannableString(titleStr)
            textSpan.setSpan(
                StyleSpan(Typeface.BOLD),
                0, titleStr.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            textSpan.setSpan(
                ForegroundColorSpan(
                    rootView.resources.getColor(
                        R.color.colorFontDarkGrey,
                        null
                    )
                ),
                0,
                minOf(5, titleStr.length),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            textSpan.setSpan(
                ForegroundColorSpan(
                    rootView.resources.getColor(
                        R.color.colorFontDarkGrey,
                        null
                    )
                ),
                minOf(5, titleStr.length),
                titleStr.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            title.text = textSpan
            val info = getViewById<TextView>(R.id.info)
            info.setTextColor(rootView.resources.getColor(R.color.colorFontDarkGrey, null))
        }

        // The listener keeps the position from this bind; setCheck's notifyDataSetChanged rebinds
        // every row, so the captured positions are refreshed after each change.
        rootView.setOnClickListener {
            setCheck(position)
        }
    }

    /**
     * Clears every flag before setting one, so at most one row is selected. All rows are redrawn
     * because the previously selected one could be anywhere in the list.
     */
    private fun setCheck(position: Int) {
        for (i in 0 until stateList.size) {
            stateList[i] = false
        }
        stateList[position] = true
        checkChangeListener?.invoke(position)
        notifyDataSetChanged()
    }

    /**
     * Returns the index of the first true flag. With no true flag, as for an empty dataList, it
     * returns 0, which is then not a valid row.
     */
    fun getCheckItem(): Int {
        for (i in 0 until stateList.size) {
            if (stateList[i]) {
                return i
            }
        }
        return 0
    }


    /**
     * Rebuilds the flags to dataList's current size with row 0 selected, then redraws;
     * checkChangeListener is not called here.
     */
    fun notifyState() {
        stateList.clear()
        for (i in 0 until dataList.size) {
            stateList.add(i == 0)
        }
        notifyDataSetChanged()
    }
}
