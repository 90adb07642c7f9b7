/*
 * Turns a list of DataItem rows into RecyclerView rows of four kinds: group header, entry, group
 * footer and list-bottom marker. getItemViewType maps each row's sealed subtype to a negative
 * constant. onCreateViewHolder inflates the layout that the companion object pairs with that
 * constant. onBindViewHolder fills only TaskItem rows, with the SecondItem they carry and their
 * place in the list. The adapter reads dataSource directly on every call, so the list's owner must
 * notify the adapter after changing it.
 */
package com.milevex.cloudmanager.ui.files.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.common.DLog
import com.milevex.cloudmanager.ui.files.data.SecondItem

import java.math.BigDecimal
import java.util.ArrayList

class ResultTabItemContentAdapter (private val context: Context?, private val dataSource: ArrayList<DataItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        // Logs the size on every call, and RecyclerView calls this often during layout.
        DLog.log("look size ..."+    dataSource.size)
        return dataSource.size
    }

    private fun inflateView(parent: ViewGroup, @LayoutRes layoutRes: Int)
            = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)


    /**
     * Only the four constants returned by getItemViewType reach this method, so the else branch
     * throws only if the two methods stop agreeing.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int)
            = when (viewType) {
        ITEM_VIEW_TYPE_HEADER -> GroupHeader(inflateView(parent, headerLayoutRes))
        ITEM_VIEW_TYPE_FILE_ITEM -> TaskItem(inflateView(parent, fileItemLayoutRes))
        ITEM_VIEW_TYPE_FOOTER -> GroupFooter(inflateView(parent, footerLayoutRes))
        ITEM_VIEW_TYPE_BOTTOM -> ListBottom(inflateView(parent, bottomLayoutRes))
        else -> throw ClassCastException("Unknown viewType ${viewType}")
    }

    /**
     * Each cast below succeeds because the holder's class was chosen from the row's own subtype in
     * getItemViewType and onCreateViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is GroupHeader -> {
                val item = getItem(position) as DataItem.Header
            }
            is TaskItem -> {
                val item = getItem(position) as DataItem.Item
                // The position and the full list size are passed so the holder can tell whether it
                // is the last row.
                holder.bindData(item.item,position,dataSource.size)
                holder.itemView.rootView.setOnClickListener {
                }
            }
            is GroupFooter -> {
            }
            is ListBottom -> {
            }
        }
    }

    /**
     * The when is exhaustive over the sealed DataItem, so it needs no else, and adding a subtype
     * makes this fail to compile until it gets a branch.
     */
    override fun getItemViewType(position: Int) = when (getItem(position)) {
        is DataItem.Header -> ITEM_VIEW_TYPE_HEADER
        is DataItem.Item -> ITEM_VIEW_TYPE_FILE_ITEM
        is DataItem.Footer -> ITEM_VIEW_TYPE_FOOTER
        is DataItem.Bottom -> ITEM_VIEW_TYPE_BOTTOM
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    private fun getItem(position: Int) = dataSource[position]

    // item view
    class TaskItem(v: View) : RecyclerView.ViewHolder(v) {
        private var item: SecondItem? = null
        private val name: TextView = v.findViewById(R.id.second_norm_name)
        private val num: TextView = v.findViewById(R.id.second_norm_num)
        private val line: View = v.findViewById(R.id.second_norm_line)
        //绑定数据
        fun bindData(item : SecondItem,position: Int,size:Int) {
            // With size 5, only position 4 hides the divider line, and positions 0 to 3 show it.
            // Both branches are needed because a recycled view may still have the other
            // visibility.
            if(position.equals(size-1)){
                line.visibility =View.GONE
            }else{
                line.visibility =View.VISIBLE

            }
            this.item = item
            name.text = item.targetname
            num.text = item.targetnum
        }

        fun Long2String(num:String):String{
            var tempNum:String
            try{
                tempNum=  num.toDouble().toString()
            }catch(ex:Exception){
                tempNum="0"
            }
            return tempNum
        }

        fun distanceFormat(distance:String):String{
            val distanceNum =  distance.toDouble()
            if(distanceNum<1.0){
                return (distanceNum*1000).toString().replace(".0","")+"m"
            }else{
                return BigDecimal(distanceNum).setScale(2,BigDecimal.ROUND_HALF_UP).toDouble().toString()+"km"
            }
        }


    }

    /**
     * Its view is only inflated and gets no data here.
     */
    class GroupHeader(v: View) : RecyclerView.ViewHolder(v)

    class GroupFooter(v: View) : RecyclerView.ViewHolder(v)

    class ListBottom(v: View) : RecyclerView.ViewHolder(v) {
    }

    // data source
    // Serializable so that ContentFragment can keep its rows in its arguments.
    sealed class DataItem : java.io.Serializable {
        data class Header(val desc: String, val date: String) : DataItem()
        data class Item(val item: SecondItem) : DataItem()
        /**
         * Footer and Bottom carry no data, so each is a single shared object.
         */
        object Footer : DataItem()
        object Bottom : DataItem()

    }


    companion object {
        @JvmField @LayoutRes val headerLayoutRes = R.layout.list_item_file_header
        @JvmField @LayoutRes val fileItemLayoutRes = R.layout.list_item_tabcontent
        @JvmField @LayoutRes val footerLayoutRes = R.layout.list_item_file_footer
        @JvmField @LayoutRes val bottomLayoutRes = R.layout.list_item_loaded_all

        /**
         * The values only need to be distinct, because RecyclerView keeps a separate pool of
         * recycled views for each type.
         */
        const val ITEM_VIEW_TYPE_HEADER = -100
        const val ITEM_VIEW_TYPE_FILE_ITEM = -200
        const val ITEM_VIEW_TYPE_FOOTER = -300
        const val ITEM_VIEW_TYPE_BOTTOM = -400
    }
}
