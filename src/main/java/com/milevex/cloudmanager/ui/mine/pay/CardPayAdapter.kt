/*
 * Shows card payment options built from JSON objects, each with a name and a price, and tracks
 * which one is selected. stateList holds one flag per row, parallel to dataList, and starts with
 * only the first row selected. Binding styles each row from its flag and wires a tap to move the
 * selection, which rebinds every row. getCheckItem then reports the id of the selected row, or ""
 * when none is selected.
 */
package com.milevex.cloudmanager.ui.mine.pay

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.alibaba.fastjson.JSONObject
import com.android.origin.framework.network.getJSONFields
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseAdapter

import java.util.ArrayList

/** The property form of getCheckItem that PayActivity reads. */
val CardPayAdapter.checkItem: String get() = getCheckItem()

class CardPayAdapter(context: Context,val dataList:ArrayList<JSONObject>): BaseAdapter(context) {

    // Must stay the same length as dataList, because binding reads stateList[position]. Call
    // notifyState after changing dataList.
    val stateList=ArrayList<Boolean>()

    // Three items give [true, false, false]; an empty list gives no flags and therefore no
    // selection.
    init {
        for (index in dataList.indices){
            stateList.add(index == 0)
        }
    }

    override fun setItemLayout(viewType: Int): Int = R.layout.item_pay_card

    override fun setItemCount(): Int = dataList.size

    @SuppressLint("UseCompatLoadingForDrawables", "NotifyDataSetChanged")
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.initialize(position){
            (getViewById<TextView>(R.id.title)).text=dataList[position].getJSONFields("name")
            (getViewById<TextView>(R.id.price)).text="¥"+dataList[position].getJSONFields("price")

        }
    }

    // Applies the selected or unselected styling first and then runs play, so the caller's text
    // assignments land on an already styled row.
    private fun BaseViewHolder.initialize(position: Int, play:BaseViewHolder.()->Unit){
        getViewById<ConstraintLayout>(com.android.origin.R.id.constraint).run {
            // Selected rows get the card_pay_back background, white bold text and an sp_48 price.
            // Other rows get a white background, dark grey regular text and an sp_36 price. Both
            // branches set every property, because recycled views keep whatever the previous row
            // set.
            if (stateList[position]) {
                setBackgroundResource(R.drawable.card_pay_back)
                getViewById<TextView>(R.id.title).run {
                    setTextColor(
                        context.resources.getColor(R.color.colorWhite, null)
                    )
                    paint.isFakeBoldText = true
                }
                getViewById<TextView>(R.id.price).run {
                    setTextColor(
                        context.resources.getColor(R.color.colorWhite, null)
                    )
                    paint.isFakeBoldText = true
                    setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        context.resources.getDimension(R.dimen.sp_48)
                    )
                }
            } else {
                setBackgroundColor(
                    context.resources.getColor(
                        R.color.colorWhite,
                        null
                    )
                )
                getViewById<TextView>(R.id.title).run {
                    setTextColor(
                        context.resources.getColor(
                            R.color.colorFontDarkGrey,
                            null
                        )
                    )
                    paint.isFakeBoldText = false
                }
                getViewById<TextView>(R.id.price).run {
                    setTextColor(
                        context.resources.getColor(
                            R.color.colorFontDarkGrey,
                            null
                        )
                    )
                    paint.isFakeBoldText = false
                    setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        context.resources.getDimension(R.dimen.sp_36)
                    )
                }
            }
            // Tapping anywhere on the row's constraint layout selects that row.
            setOnClickListener {
               setCheck(position)
            }
        }
        play()
    }


    // Clears every flag and then sets one, so at most one row is selected. For example, tapping
    // row 2 of three gives [false, false, true], and notifyDataSetChanged then restyles all rows.
    @SuppressLint("NotifyDataSetChanged")
    private fun setCheck(position: Int){
        (0 until stateList.size).forEach {
            stateList[it] = false
        }
        stateList[position] = true
        notifyDataSetChanged()
    }

    // Returns the "id" field of the first selected row found. Because setCheck keeps a single flag
    // set, that is the only selected row.
    fun getCheckItem():String{
        (stateList.indices).forEach {
            if (stateList[it]){
                return dataList[it].getJSONFields("id")
            }
        }
        return ""
    }

    // Rebuilds the flags from the current size of dataList with the first row selected again, so
    // both lists line up after the data changes.
    @SuppressLint("NotifyDataSetChanged")
    fun notifyState(){
        stateList.clear()
        for (index in dataList.indices){
            stateList.add(index == 0)
        }
        notifyDataSetChanged()
    }

}
