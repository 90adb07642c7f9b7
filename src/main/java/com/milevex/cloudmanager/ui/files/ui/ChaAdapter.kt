/*
 * Shows a chat transcript in a RecyclerView. The adapter reads a list of sealed DataItem entries:
 * header, chat message, footer or bottom marker. getItemViewType maps each entry to a view type
 * constant, and chat messages go to a right layout when the speaker is "advisor" and to a left
 * layout otherwise. onCreateViewHolder inflates the layout and holder for that type.
 * onBindViewHolder casts the entry at the same position back to its subtype and fills the holder,
 * so the list contents decide every type and cast.
 */
package com.milevex.cloudmanager.ui.files.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.android.origin.framework.glide.GlideExtend
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.ui.files.data.Chat

/**
 * dataSource is kept as the caller's list and read by index on every call, so the adapter shows a
 * change to it only after one of the adapter's notify calls.
 */
class ChaAdapter(private val context: Context?, private val dataSource: ArrayList<DataItem>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Header, Footer and Bottom are singletons with no data; only Item carries a Chat.
     */
    sealed class DataItem {
        object Header : DataItem()
        data class Item(val chat: Chat) : DataItem()
        object Footer : DataItem()
        object Bottom : DataItem()
    }

    companion object {
        const val headerLayoutRes = R.layout.list_item_file_header
        const val fileItemLayoutResLeft = R.layout.listitem_cha_left_text
        const val fileItemLayoutResRight = R.layout.listitem_cha_right_text
        const val footerLayoutRes = R.layout.list_item_file_footer
        const val bottomLayoutRes = R.layout.list_item_loaded_all

        /**
         * Header, Footer and Bottom each map to one constant; Item maps to LEFT or RIGHT according
         * to its speaker.
         */
        const val ITEM_VIEW_TYPE_HEADER = -100
        const val ITEM_VIEW_TYPE_FILE_ITEM_LEFT = -200
        const val ITEM_VIEW_TYPE_FILE_ITEM_RIGHT = -300
        const val ITEM_VIEW_TYPE_FOOTER = -400
        const val ITEM_VIEW_TYPE_BOTTOM = -500
    }

    override fun getItemCount(): Int = dataSource.size

    private fun inflateView(parent: ViewGroup, @LayoutRes layoutRes: Int): View {
        return LayoutInflater.from(parent.context).inflate(
            layoutRes, parent, false
        )
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        // viewType comes from getItemViewType, so the else branch throws only for a value that
        // none of these constants match.
        when (viewType) {
            ITEM_VIEW_TYPE_HEADER -> {
                viewHolder = GroupHeader(inflateView(parent, headerLayoutRes))
            }
            ITEM_VIEW_TYPE_FILE_ITEM_LEFT -> {
                viewHolder = FileItem(inflateView(parent, fileItemLayoutResLeft))
            }
            ITEM_VIEW_TYPE_FILE_ITEM_RIGHT -> {
                viewHolder = FileItem(inflateView(parent, fileItemLayoutResRight))
            }
            ITEM_VIEW_TYPE_FOOTER -> {
                viewHolder = GroupFooter(inflateView(parent, footerLayoutRes))
            }
            ITEM_VIEW_TYPE_BOTTOM -> {
                viewHolder = ListBottom(inflateView(parent, bottomLayoutRes))
            }
            else -> throw ClassCastException("Unknown viewType $viewType")
        }
        return viewHolder
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // The casts below depend on getItemViewType having mapped this position to the same
        // subtype the holder was built for.
        if (holder is GroupHeader) {
            val header: DataItem.Header = getItem(position) as DataItem.Header
            context?.let { holder.bindData(it, header) }
        } else if (holder is FileItem) {
            val chat = (getItem(position) as DataItem.Item).chat
            holder.bindData(chat, context!!)

            holder.itemView.setOnClickListener {
            }
        } else if (holder is GroupFooter) {
        } else if (holder is ListBottom) {
            // A size of 1 means the Bottom marker is the only entry, so the no-data text is bound
            // only when there are no messages.
            if (dataSource.size == 1) {
                holder.bindData("暂无数据")
            }
        }
    }

    /**
     * Delegates to the default, which returns RecyclerView.NO_ID.
     */
    override fun getItemId(position: Int) = super.getItemId(position)

    override fun getItemViewType(position: Int): Int {
        return when (getItem(position)) {
            is DataItem.Header -> ITEM_VIEW_TYPE_HEADER
            is DataItem.Item -> changeItem(position)
            is DataItem.Footer -> ITEM_VIEW_TYPE_FOOTER
            is DataItem.Bottom -> ITEM_VIEW_TYPE_BOTTOM
        }
    }

    /**
     * Example: staff "advisor" gives -300 (right layout); "customer", any other string, or null
     * gives -200 (left layout).
     */
    private fun changeItem(position: Int):Int {
        val chat = (getItem(position) as DataItem.Item).chat
        //如果是顾问
        if (chat.staff != null && chat.staff.equals("advisor")){
            return ITEM_VIEW_TYPE_FILE_ITEM_RIGHT
        }else{
            return ITEM_VIEW_TYPE_FILE_ITEM_LEFT
        }
    }

    private fun getItem(position: Int) = dataSource[position]

    /**
     * Binding a header sets nothing; the inflated layout is shown as it is.
     */
    class GroupHeader(v: View) : RecyclerView.ViewHolder(v) {
        fun bindData(context: Context, header: DataItem.Header) {
        }
    }

    class FileItem(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * The views are looked up once in init and reused each time a recycled holder is bound
         * again.
         */
        private val head:ImageView
        private val name:TextView
        private val content:TextView
        private val time:TextView
        private val hitword:TextView

        init {
            head = v.findViewById(R.id.iv_avatar)
            content = v.findViewById(R.id.tv_content)
            time = v.findViewById(R.id.sendtime)
            name = v.findViewById(R.id.chatname)
            hitword = v.findViewById(R.id.hitword)
        }
        /**
         * The label and avatar follow staff in three cases: advisor, customer, and everything else
         * including null. For an advisor no avatar is loaded here.
         */
        fun bindData(chat: Chat, context: Context) {
            if("advisor" == (chat.staff)){
                name.text = "说话人1"
            }else if ("customer" == (chat.staff)){
                name.text = "说话人2"
                GlideExtend.load(head, R.drawable.advistor)
            }else{
                name.text = "杂音"
                GlideExtend.load(head, R.drawable.zavistor)
            }

            content.text = chat.content

            // keep only the time part of "date time"
            time.text = chat.real_bg_time.split(" ")[1]
            // hitword is hidden first and shown only for an advisor whose hit_word is non-null and
            // non-empty. Example: ["a","b"] is shown as "a、b" after the label.
            hitword.visibility = View.GONE
            if (chat.staff.equals("advisor") && !(chat.hit_word==null) && !(chat.hit_word?.size == 0)){
                hitword.visibility = View.VISIBLE
                hitword.text = "命中指标: ${chat.hit_word.joinToString("、")}"
            }else{
                hitword.text = ""
            }
        }
    }

    /**
     * The footer holder has no bind step, so its layout is shown unchanged.
     */
    class GroupFooter(v: View) : RecyclerView.ViewHolder(v) {
    }

    /**
     * The text passed to bindData is not applied to any view.
     */
    class ListBottom(v: View) : RecyclerView.ViewHolder(v) {
        fun bindData(content:String) {

        }
    }
}
