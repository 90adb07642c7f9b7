/*
 * Binds each element of a JSON array to one row: the package name, an end-time sentence and the
 * remaining time. In the remaining time, every digit is emphasized with spans while the other
 * characters keep the default style.
 */
package com.milevex.cloudmanager.ui.mine

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.widget.TextView
import com.alibaba.fastjson.JSONArray
import com.android.origin.framework.network.getJSONArrayItemFields
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseAdapter

class TimeListAdapter(context: Context, val initializeToArray: JSONArray) : BaseAdapter(context) {
    override fun setItemCount(): Int {
        // The row count is exactly the array size, so an empty array shows no rows.
        return initializeToArray.size
    }

    override fun setItemLayout(viewType: Int): Int {
        return R.layout.item_time_list
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.getViewById<TextView>(R.id.titleText).text = initializeToArray.getJSONArrayItemFields(position, "pak_ana_name")
        // The end time is inserted unchanged from the JSON field into a fixed sentence.
        holder.getViewById<TextView>(R.id.endText).text = "将于${initializeToArray.getJSONArrayItemFields(position, "pak_effect_end_time")}结束"
        holder.getViewById<TextView>(R.id.timeText).settingRemainingTime(initializeToArray.getJSONArrayItemFields(position, "remain_time"))
    }

    /**
     * Works one character at a time. For "12h", positions 0 and 1 each get color, size and bold
     * spans, and "h" is left plain. A string with no digits is shown unstyled.
     */
    private fun TextView.settingRemainingTime(textString: String) {
        val spannableString = SpannableString(textString)

        for (i in 0 until textString.length) {
            if (textString[i].isDigit()) {
                val foreColorSpan = ForegroundColorSpan(
                        resources.getColor(
                                R.color.colorFontBlack,
                                null
                        )
                )
                // Each span covers a single character, so runs of digits are styled by adjacent
                // spans rather than one span per number.
                spannableString.setSpan(foreColorSpan, i, i + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                // Each digit is drawn at 1.8 times the normal size, which enlarges the digits
                // relative to the surrounding units.
                spannableString.setSpan(RelativeSizeSpan(1.8f), i, i + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                spannableString.setSpan(StyleSpan(Typeface.BOLD), i, i + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }
        setText(spannableString)
    }
}
