package com.milevex.cloudmanager.utils

import android.annotation.SuppressLint
import androidx.recyclerview.widget.DiffUtil
import com.alibaba.fastjson.JSONObject

/**
 * Compares list rows of the backend's JSON: the same object is the same item, and equal JSON is
 * the same content.
 */
class DiffCallBack : DiffUtil.ItemCallback<JSONObject>() {
    override fun areItemsTheSame(oldItem: JSONObject, newItem: JSONObject): Boolean = oldItem === newItem

    @SuppressLint("DiffUtilEquals")
    override fun areContentsTheSame(oldItem: JSONObject, newItem: JSONObject): Boolean = oldItem == newItem
}
