/*
 * RecyclerView adapter base that inflates item views by view type and keeps JSONObject rows in an
 * AsyncListDiffer compared by DiffCallBack. Subclasses supply the layout for each type and the
 * count; getItemCount forwards to setItemCount, which may differ from getDifferCount.
 * BaseViewHolder caches child views by id after their first lookup.
 */
package com.milevex.cloudmanager.base

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.milevex.cloudmanager.utils.DiffCallBack
import java.util.HashMap

abstract class BaseAdapter(val context: Context) :
    RecyclerView.Adapter<BaseAdapter.BaseViewHolder>() {

    abstract fun setItemCount(): Int

    abstract fun setItemLayout(viewType: Int): Int

    /**
     * Lists submitted here are diffed off the main thread and the changes are dispatched to this
     * adapter; currentList is the last applied list.
     */
    protected val differData = AsyncListDiffer(this, DiffCallBack())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(setItemLayout(viewType), parent, false)
        return BaseViewHolder(view)
    }

    override fun getItemCount() = setItemCount()

    fun getDifferCount(): Int {
        return differData.currentList.size
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside currentList.
     */
    fun getDifferItem(position: Int): JSONObject {
        return differData.currentList[position]
    }

    class BaseViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        private val viewList = HashMap<Int, View>()
        fun <T : View> getViewById(id: Int): T {
            // A lookup that found nothing stores null, so that id is searched again on every call.
            if (viewList[id] == null) {
                viewList[id] = view.findViewById(id)
            }
            return viewList[id] as T
        }
    }
}
