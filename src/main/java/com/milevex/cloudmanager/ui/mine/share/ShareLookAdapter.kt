/*
 * Binds a list of user JSON objects into rows that show an avatar, name, phone, a 1-based row
 * number and one action button. The state value given at construction sets the button's label and
 * width. The button and the row itself report taps through two callbacks that the owner assigns:
 * user_id for a button tap, user_id and name for a row tap.
 */
package com.milevex.cloudmanager.ui.mine.share

import android.content.Context
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.alibaba.fastjson.JSONObject
import com.android.origin.framework.glide.GlideExtend
import com.android.origin.framework.network.getJSONFields
import com.google.android.material.button.MaterialButton
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseAdapter

/**
 * mDataArray is read directly for the count and for every bind; no copy is kept.
 */
class ShareLookAdapter(context: Context, val state: Long, val mDataArray: ArrayList<JSONObject>) : BaseAdapter(context) {

    override fun setItemCount(): Int {
        return mDataArray.size
    }

    /**
     * Receives the user_id of the row whose button was tapped. It must be set before any tap when
     * state is 1 or 2, because it is invoked with !!.
     */
    var clickListener: ((String) -> Unit)? = null

    /**
     * Receives user_id, then name, on a row tap. It is also invoked with !!, so it must be set
     * before any row is tapped.
     */
    var switchListener: ((String, String) -> Unit)? = null

    override fun setItemLayout(viewType: Int): Int {
        return R.layout.item_share_look
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        GlideExtend.load(holder.getViewById(R.id.image) as ImageView, mDataArray[position].getJSONFields("portrait"))
        val name = holder.getViewById(R.id.name) as AppCompatTextView
        name.text = mDataArray[position].getJSONFields("name")

        val phone = holder.getViewById(R.id.phone) as AppCompatTextView
        phone.text = mDataArray[position].getJSONFields("phone")

        val mainId = holder.getViewById(R.id.mainId) as AppCompatTextView
        // Position 0 shows "1" and position 4 shows "5".
        mainId.text = (position + 1).toString()

        val buttonView = holder.getViewById(R.id.buttonView) as MaterialButton
        // Any state other than 1 or 2 leaves the button's text, width and listener untouched.
        if (state == 1L) {
            buttonView.text = buttonView.resources.getString(R.string.delete_share)
            val layoutParams = buttonView.layoutParams
            // getDimension returns pixels as a float, and toInt truncates the fraction.
            layoutParams.width = buttonView.resources.getDimension(R.dimen.dp_110).toInt()
            buttonView.setOnClickListener {
                clickListener!!.invoke(mDataArray[position].getJSONFields("user_id"))
            }
        } else if (state == 2L) {
            buttonView.text = buttonView.resources.getString(R.string.delete_look)
            val layoutParams = buttonView.layoutParams
            layoutParams.width = buttonView.resources.getDimension(R.dimen.dp_126).toInt()
            buttonView.setOnClickListener {
                clickListener!!.invoke(mDataArray[position].getJSONFields("user_id"))
            }
        }

        val constraintLayout = holder.getViewById(R.id.constraintView) as ConstraintLayout
        constraintLayout.setOnClickListener {
            switchListener!!.invoke(
                mDataArray[position].getJSONFields("user_id"),
                mDataArray[position].getJSONFields("name")
            )
        }
    }

}
