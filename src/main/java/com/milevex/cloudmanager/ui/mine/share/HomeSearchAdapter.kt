/*
 * Lists people found by a search, each row showing a portrait, name and phone. The is_share field
 * chooses what the row shows: "1" shows the shareOk label and hides the button, and "2" hides the
 * label and shows the button. Tapping that button passes the row's user_id and phone to
 * clickListener. Any other value leaves both views as the layout or a recycled holder last set
 * them.
 */
package com.milevex.cloudmanager.ui.mine.share

import android.content.Context
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView

import com.alibaba.fastjson.JSONArray
import com.android.origin.framework.network.getJSONArrayItemFields
import com.google.android.material.button.MaterialButton
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseAdapter
import com.milevex.cloudmanager.utils.setHTTPImage

class HomeSearchAdapter(
    context: Context,
    val mDataObject: JSONArray
) : BaseAdapter(context) {
    /**
     * Called with (user_id, phone) of the tapped row; a null listener makes the tap do nothing.
     */
    var clickListener: ((String, String) -> Unit?)? = null

    override fun setItemCount(): Int {
        return mDataObject.size
    }

    override fun setItemLayout(viewType: Int): Int {
        return R.layout.item_search_person
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val image: ImageView = holder.getViewById(R.id.image) as ImageView
        image.setHTTPImage(mDataObject.getJSONArrayItemFields(position, "portrait"))
        val nameView: AppCompatTextView =
            holder.getViewById(R.id.nameView) as AppCompatTextView
        nameView.text = mDataObject.getJSONArrayItemFields(position, "name")
        val phoneView: AppCompatTextView =
            holder.getViewById(R.id.phoneView) as AppCompatTextView
        phoneView.text = mDataObject.getJSONArrayItemFields(position, "phone")
        // is_share is compared as text, so only the exact strings "1" and "2" switch the views.
        if (mDataObject.getJSONArrayItemFields(position, "is_share") == "1") {
            val shareOk: AppCompatTextView = holder.getViewById(R.id.shareOk) as AppCompatTextView
            val searchView: MaterialButton = holder.getViewById(R.id.searchView) as MaterialButton
            shareOk.visibility = View.VISIBLE
            searchView.visibility = View.GONE
        } else if (mDataObject.getJSONArrayItemFields(position, "is_share") == "2") {
            val shareOk: AppCompatTextView = holder.getViewById(R.id.shareOk) as AppCompatTextView
            val searchView: MaterialButton = holder.getViewById(R.id.searchView) as MaterialButton
            shareOk.visibility = View.GONE
            searchView.visibility = View.VISIBLE
            // The listener is attached only in the "2" branch and reads the row's fields at tap
            // time using the position captured when the row was bound.
            searchView.setOnClickListener {
                clickListener?.let {
                    it(
                        mDataObject.getJSONArrayItemFields(position, "user_id"),
                        mDataObject.getJSONArrayItemFields(position, "phone")
                    )
                }
            }
        }

    }

}
