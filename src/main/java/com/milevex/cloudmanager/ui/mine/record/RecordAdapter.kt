/*
 * Binds record rows, each a RecordBean holding a date and a JSON object. A row whose date differs
 * from the previous row, or the first row, uses the TIME_TYPE layout with a date header; all other
 * rows use ITEM_TYPE. Each bind runs through initialize: it sets the header, then does the
 * state-specific field binding, then colors texts based on what was just bound. changeTheme sets
 * the row container's height from the row type and whether the validity-time line is shown. State
 * 9 and state 10 read different JSON keys, so the state must match the data in dataList.
 */
package com.milevex.cloudmanager.ui.mine.record

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible

import com.android.origin.framework.network.getJSONFields
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseAdapter

/**
 * dataList is the list the activity fills. For any state other than 9 or 10, only the date header
 * is bound.
 */
class RecordAdapter(context: Context, var state :Long, val dataList: ArrayList<RecordBean>) :
    BaseAdapter(context) {

    val TIME_TYPE = 0x1006
    val ITEM_TYPE = 0x1007

    /**
     * Grouping compares a row only with its neighbour above. For example, dates [A,A,B,A] give
     * TIME, ITEM, TIME, TIME, so same-date entries must already be next to each other.
     */
    override fun getItemViewType(position: Int): Int {
        //region 分组逻辑
        return if (position == 0) {
            TIME_TYPE
        } else {
            if (dataList[position].date != dataList[position - 1].date) {
                TIME_TYPE
            } else {
                ITEM_TYPE
            }
        }
        //endregion
    }

    /**
     * Every type except ITEM_TYPE gets the time layout, which must contain timeTile because
     * initialize writes to it for TIME_TYPE rows.
     */
    override fun setItemLayout(viewType: Int): Int {
        return if (viewType == ITEM_TYPE) {
            R.layout.tiem_record_my
        } else {
            R.layout.item_record_my_time
        }
    }

    override fun setItemCount(): Int = dataList.size

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        initialize(holder, position) { it ->
            if(state ==9L) {
                it.getViewById<TextView>(R.id.leftTopText).text = dataList[position].json.getJSONFields("type")
                it.getViewById<TextView>(R.id.leftCenterText).text = dataList[position].json.getJSONFields("time")
                it.getViewById<TextView>(R.id.leftBottomText).text = dataList[position].json.getJSONFields("time_change")

                // Both fields share one line, joined with " | ".
                it.getViewById<TextView>(R.id.rightTopText).text = "${dataList[position].json.getJSONFields("remark")} | ${dataList[position].json.getJSONFields("content")}"
                it.getViewById<TextView>(R.id.rightCenterText).apply {
                    val content = dataList[position].json.getJSONFields("desc")
                    // A blank desc is set to GONE, so it takes no space in the row.
                    if(content.isNotBlank()){
                        this.visibility = View.VISIBLE
                        text = content
                    } else {
                        this.visibility = View.GONE
                    }
                }
                it.getViewById<TextView>(R.id.rightBottomText).text = dataList[position].json.getJSONFields("summary")
                it.getViewById<TextView>(R.id.timeText).apply {
                    val startTime  = dataList[position].json.getJSONFields("start_time")
                    val endTime  = dataList[position].json.getJSONFields("end_time")
                    // The validity line shows only if both times are non-blank. With a start time
                    // but a blank end time it is hidden, and the shorter height is used.
                    if(startTime.isNotBlank()&& endTime.isNotBlank()) {
                        changeTheme(it.getViewById(com.android.origin.R.id.constraint),true,position)
                        isVisible = true
                        text ="生效时间：${startTime}-${endTime}"
                    } else{
                        changeTheme(it.getViewById(com.android.origin.R.id.constraint),false,position)
                        isVisible = false
                    }
                }

            } else if(state ==10L){
                it.getViewById<TextView>(R.id.leftTopText).text = dataList[position].json.getJSONFields("name")
                it.getViewById<TextView>(R.id.leftCenterText).text = dataList[position].json.getJSONFields("pay_at")
                it.getViewById<TextView>(R.id.leftBottomText).text = dataList[position].json.getJSONFields("pay_amount")
                it.getViewById<TextView>(R.id.rightTopText).text = dataList[position].json.getJSONFields("order_no")
                it.getViewById<TextView>(R.id.rightCenterText).apply {
                    // A holder last bound in state 9 may have left this view GONE, so visibility
                    // is reset here.
                    isVisible = true
                    text = dataList[position].json.getJSONFields("pay_type")
                }
                it.getViewById<TextView>(R.id.rightBottomText).text = dataList[position].json.getJSONFields("order_status")
                // Recharge rows never show the validity line, so they always get the heights meant
                // for rows without it.
                changeTheme(it.getViewById(com.android.origin.R.id.constraint),false,position)
                it.getViewById<TextView>(R.id.timeText).isVisible = false

            }

        }
    }

    /**
     * TIME rows use dp_250 with the time line and dp_220 without it; ITEM rows use dp_180 and
     * dp_150. Header rows are taller to fit the date title. getItemViewType returns only these two
     * types, so the branch returning 0 is not reached here.
     */
    private fun changeTheme(layout :ConstraintLayout,time:Boolean,position: Int){
        val selectedPixel = when {
            getItemViewType(position) == TIME_TYPE && time ->{
                layout.resources.getDimension(R.dimen.dp_250).toInt()
            }
            getItemViewType(position) == TIME_TYPE && !time ->{
                layout.resources.getDimension(R.dimen.dp_220).toInt()
            }
            getItemViewType(position) == ITEM_TYPE && time ->{
                layout.resources.getDimension(R.dimen.dp_180).toInt()
            }
            getItemViewType(position) == ITEM_TYPE && !time ->{
                layout.resources.getDimension(R.dimen.dp_150).toInt()
            }
            else ->{
                0
            }
        }
        val s = layout.layoutParams
        s.height = selectedPixel
        // Assigning the params back through the setter requests a new layout; changing the height
        // field alone does not.
        layout.layoutParams = s

    }
    private fun initialize(
        viewHolder: BaseViewHolder,
        position: Int,
        play :(viewHolder: BaseViewHolder) -> Unit
    ){

        if (getItemViewType(position) == TIME_TYPE) {
            viewHolder.getViewById<TextView>(R.id.timeTile).text = dataList[position].date
        }

        // The coloring below reads the text that play just bound, so it must run after this call.
        play.invoke(viewHolder)

        // In state 9, rightBottomText is reset to black in case state 10 colored it.
        // leftBottomText is blue when it starts with '+', such as "+30", and red when it starts
        // with '-'.
        if(state == 9L){
            val textView = viewHolder.getViewById<TextView>(R.id.rightBottomText)
            textView.setTextColor(context.resources.getColor(R.color.colorFontBlack,null))

            viewHolder.getViewById<TextView>(R.id.leftBottomText).apply {
                if(this.text.toString().isNotBlank()){
                    if(this.text.toString()[0]=='+'){
                        this.setTextColor(this.context.resources.getColor(R.color.colorBlue,null))
                    }else if(this.text.toString()[0]=='-'){
                        this.setTextColor(this.context.resources.getColor(R.color.colorRed,null))
                    }
                }
            }
        }else if(state == 10L){
            // In state 10, leftBottomText is reset to black. rightBottomText turns green only for
            // the exact text for recharge success and red only for recharge failure.
            viewHolder.getViewById<TextView>(R.id.leftBottomText).setTextColor(context.resources.getColor(R.color.colorFontBlack,null))
            viewHolder.getViewById<TextView>(R.id.rightBottomText).apply {
                if(this.text.toString().isNotBlank()){
                    if(this.text.toString()=="充值成功"){
                        this.setTextColor(this.context.resources.getColor(R.color.colorGreen,null))
                    }else if(this.text.toString()=="充值失败"){
                        this.setTextColor(this.context.resources.getColor(R.color.colorRed,null))
                    }
                }
            }
        }

    }
}
