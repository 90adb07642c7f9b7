/*
 * Shows scored entries as RecyclerView rows, each with a name, the score as text and a
 * ProgressViewTest bar set from the same score. The row kinds come from the sealed DataItem and
 * map to view types and layouts through the companion object. Tapping an entry whose source is
 * "first" sends a local broadcast carrying the entry's name and childPosition. The
 * LocalBroadcastManager it uses is only looked up in onCreateViewHolder, so it exists only after a
 * holder has been created with a non-null context.
 */
package com.milevex.cloudmanager.ui.files.ui

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.ui.files.ProgressViewTest
import com.milevex.cloudmanager.ui.files.data.secondNorm

import java.util.ArrayList

class SecondNormAdapter (private val context: Context?, private val dataSource: ArrayList<DataItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Stays null until onCreateViewHolder runs, and also stays null when the adapter was built
     * without a context.
     */
    var localBroadcastManager: LocalBroadcastManager? = null
    /**
     * One Intent is reused for every tap, and each send overwrites the same two extras. Receivers
     * must register for this exact action string.
     */
    val broadcastIntent = Intent("com.milevex.cloudmanager.LOCAL_BROADCAST")


    override fun getItemCount(): Int {
        return dataSource.size
    }

    private fun inflateView(parent: ViewGroup, @LayoutRes layoutRes: Int)
            = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The lookup runs again for every new holder, but LocalBroadcastManager.getInstance
        // returns the one instance kept for the application.
        localBroadcastManager = if(context!= null)    LocalBroadcastManager.getInstance(context) else null
        return  when (viewType) {
            ITEM_VIEW_TYPE_HEADER -> GroupHeader(inflateView(parent, headerLayoutRes))
            ITEM_VIEW_TYPE_FILE_ITEM -> FileItem(inflateView(parent, fileItemLayoutRes))
            ITEM_VIEW_TYPE_FOOTER -> GroupFooter(inflateView(parent, footerLayoutRes))
            ITEM_VIEW_TYPE_BOTTOM -> ListBottom(inflateView(parent, bottomLayoutRes))
            else -> throw ClassCastException("Unknown viewType ${viewType}")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is GroupHeader -> {
                val item = getItem(position) as DataItem.Header
                // A header is bound only when a context was given, and any other row is left as
                // inflated.
                if(context != null){
                    holder.bindData(context,item)
                }
            }
            is FileItem -> {
                val item = getItem(position) as DataItem.Item
                // Entry rows require a non-null context, because the !! throws a
                // NullPointerException otherwise.
                holder.bindData(item.norm,context!!)
                holder.itemView.setOnClickListener {

                    // The comparison is an exact, case-sensitive string match. Taps on entries
                    // from any other source do nothing.
                    if(item.norm.source.equals("first")){
                        broadcastIntent.putExtra("cTitle",item.norm.name)
                        broadcastIntent.putExtra("position",item.norm.childPosition)
                        // The !! relies on onCreateViewHolder having run with a non-null context,
                        // which must already have happened for this holder to exist.
                        localBroadcastManager!!.sendBroadcast(broadcastIntent)
                    }

                }
            }
            is GroupFooter -> {
            }
            is ListBottom -> {
                // A size of 1 means the list holds only this bottom row and no entries.
                if(dataSource.size==1){
                    holder.bindData("暂无数据")
                }
            }
        }
    }

    override fun getItemViewType(position: Int) = when (getItem(position)) {
        is DataItem.Header -> ITEM_VIEW_TYPE_HEADER
        is DataItem.Item -> ITEM_VIEW_TYPE_FILE_ITEM
        is DataItem.Footer -> ITEM_VIEW_TYPE_FOOTER
        is DataItem.Bottom -> ITEM_VIEW_TYPE_BOTTOM
    }

    private fun getItem(position: Int) = dataSource[position]

    // item view
    class FileItem(v: View) : RecyclerView.ViewHolder(v) {
        private val norm_score:TextView = v.findViewById(R.id.second_norm_num)
        private val norm_progress:ProgressViewTest  = v.findViewById(R.id.second_norm_pro)
        private val norm_name: TextView = v.findViewById(R.id.second_norm_name)
        //绑定数据
        fun bindData(norm: secondNorm, context:Context) {
            norm_name.text =norm.name
            // The score text is parsed as a Float, so "85" gives 85.0f. Non-numeric text throws a
            // NumberFormatException here, so the score must be numeric.
            norm_progress.setCurrentCount(norm.score.toFloat())
            norm_score.text =norm.score
        }
    }

    class GroupHeader(v: View) : RecyclerView.ViewHolder(v) {
        //绑定数据
        fun bindData(context : Context,item: DataItem.Header) {
        }
    }

    class GroupFooter(v: View) : RecyclerView.ViewHolder(v)

    class ListBottom(v: View) : RecyclerView.ViewHolder(v) {
        fun bindData( content: String) {
        }
    }

    // data source
    sealed class DataItem {
        data class Header(val desc: String) : DataItem()
        data class Item(val norm: secondNorm) : DataItem()
        data class Footer(val desc: String) : DataItem()
        data class Bottom(val desc: String) : DataItem()

    }


    companion object {
        @JvmField @LayoutRes val headerLayoutRes = R.layout.list_item_file_header
        @JvmField @LayoutRes val fileItemLayoutRes = R.layout.list_item_norm
        @JvmField @LayoutRes val footerLayoutRes = R.layout.list_item_file_footer
        @JvmField @LayoutRes val bottomLayoutRes = R.layout.list_item_loaded_all

        /**
         * These use the same values as ResultTabItemContentAdapter. Each adapter uses them only
         * with its own holders.
         */
        const val ITEM_VIEW_TYPE_HEADER = -100
        const val ITEM_VIEW_TYPE_FILE_ITEM = -200
        const val ITEM_VIEW_TYPE_FOOTER = -300
        const val ITEM_VIEW_TYPE_BOTTOM = -400
    }
}
