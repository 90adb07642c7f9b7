/*
 * Turns a flat list of DataItem entries into one row layout per entry kind in a RecyclerView:
 * getItemViewType maps each entry to a view-type constant, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills it. Only file rows carry real content: they show
 * name, project, duration and size, start time, score and a status icon. They also open
 * RecordShowActivity for details or a rename dialog. The rename dialog posts to record/rechristen
 * and updates the row's text only after the request succeeds.
 */
package com.milevex.cloudmanager.ui.files.ui

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.http.data.getBaseUrl
import com.milevex.cloudmanager.ui.files.PersonalRecordActivity
import com.milevex.cloudmanager.ui.files.RecordShowActivity
import com.milevex.cloudmanager.ui.files.data.MyFile
import com.milevex.cloudmanager.utils.getDateTime
import com.milevex.cloudmanager.utils.requestBackData
import com.milevex.cloudmanager.utils.secToTime

import java.io.Serializable
import java.util.HashMap

/**
 * 录音文件 功能列表
 */
class FileAdapter(private val context: Context?, private val dataSource: ArrayList<DataItem>,
                  ): RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * The view types are negative constants, one per DataItem subclass, and the layouts pair with
     * them one to one.
     */
    companion object {
        const val ITEM_VIEW_TYPE_HEADER = -100
        const val ITEM_VIEW_TYPE_FILE_ITEM = -200
        const val ITEM_VIEW_TYPE_FOOTER = -300
        const val ITEM_VIEW_TYPE_BOTTOM = -400
        const val headerLayoutRes = R.layout.list_item_file_header
        const val fileItemLayoutRes = R.layout.list_item_file_myfile
        const val footerLayoutRes = R.layout.list_item_file_footer
        const val bottomLayoutRes = R.layout.list_item_loaded_all
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself; the parent is still
     * passed so the layout's params resolve.
     */
    private fun inflateView(parent: ViewGroup, @LayoutRes layoutRes: Int): View {
        return LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
    }

    /**
     * An unknown viewType fails fast with a ClassCastException instead of returning a blank
     * holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM_VIEW_TYPE_HEADER -> GroupHeader(inflateView(parent, headerLayoutRes))
            ITEM_VIEW_TYPE_FILE_ITEM -> FileItem(inflateView(parent, fileItemLayoutRes))
            ITEM_VIEW_TYPE_FOOTER -> GroupFooter(inflateView(parent, footerLayoutRes))
            ITEM_VIEW_TYPE_BOTTOM -> ListBottom(inflateView(parent, bottomLayoutRes))
            else -> throw ClassCastException("Unknown viewType $viewType")
        }
    }

    /**
     * A header is skipped when context is null, but a file row asserts context with !!, so binding
     * file rows needs a non-null context.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is GroupHeader -> {
                val header = getItem(position) as DataItem.Header
                context?.let { holder.bindData(it, header) }
            }
            is FileItem -> {
                val item = getItem(position) as DataItem.Item
                holder.bindData(item.file,this.context!!)
            }
            is GroupFooter -> {
            }
            is ListBottom -> {
                // This holder is the Bottom entry, so size 1 means the list holds nothing but that
                // entry.
                if(dataSource.size == 1) {
                    holder.bindData("暂无数据")
                }
            }

        }
    }

    override fun getItemId(position: Int): Long {
        return super.getItemId(position)
    }

    /**
     * The when is exhaustive over the sealed DataItem, so it needs no else branch.
     */
    override fun getItemViewType(position: Int): Int {
        return when (getItem(position)) {
            is DataItem.Header -> ITEM_VIEW_TYPE_HEADER
            is DataItem.Item -> ITEM_VIEW_TYPE_FILE_ITEM
            is DataItem.Footer -> ITEM_VIEW_TYPE_FOOTER
            is DataItem.Bottom -> ITEM_VIEW_TYPE_BOTTOM
        }
    }

    private fun getItem(position: Int): DataItem = dataSource[position]

    /** 组头 */
    class GroupHeader(v: View) : RecyclerView.ViewHolder(v) {
        fun bindData(context: Context, header: DataItem.Header) {
        }
    }

    /** 录音文件 */
    class FileItem(v: View) : RecyclerView.ViewHolder(v) {

        private val statusImage: ImageView = v.findViewById(R.id.fileicon) // 状态图片
        private val fileName: TextView = v.findViewById(R.id.fileName) // 文件名称
        private val editFileName: ImageView = v.findViewById(R.id.editFileName) // 编辑文件名称
        private val fileRule: TextView = v.findViewById(R.id.fileRule) // 检测规则
        private val fileInfo: TextView = v.findViewById(R.id.fileInfo) // 文件大小 时间
        private val fileTime: TextView = v.findViewById(R.id.fileTime) // 上传时间
        private val fileFen: TextView = v.findViewById(R.id.fileFen) // 得分 角标
        private val fileScore: TextView = v.findViewById(R.id.fileScore) // 得分
        private val detailInfo: Button = v.findViewById(R.id.detailInfo) // 明细按钮


        /**
         * Listeners are replaced on every bind, so a recycled row always acts on the file it
         * currently shows.
         */
        fun bindData(file: MyFile, context: Context) {
            detailInfo.setOnClickListener {
                // The cast below requires context to be a PersonalRecordActivity; any other
                // Context throws ClassCastException on click.
                val intent = Intent(context, RecordShowActivity::class.java)
                intent.putExtra("record_id", file.record_id)
                intent.putExtra("oss_path", file.oss_path)
                intent.putExtra("status", file.status_en)
                // The details ask record/detail for this user's record.
                intent.putExtra("user_id", (context as PersonalRecordActivity).userId)
                // file_time is cast to Serializable? so the Serializable overload of putExtra is
                // chosen, which also accepts null.
                intent.putExtra("file_time", file.file_time as Serializable?)
                context.startActivity(intent)
            }

            // The icon and the name text open the same rename dialog, seeded with the name
            // currently displayed.
            editFileName.setOnClickListener {
                editUserInfo(fileName.text.toString(), file.record_id, context, fileName)
            }

            fileName.setOnClickListener {
                editUserInfo(fileName.text.toString(), file.record_id, context, fileName)
            }

            fileName.text = file.file_show_name
            fileRule.text = file.project_name
            // Bytes are divided by 1024000 and formatted to two decimals, so 2048000 gives
            // "2.00MB"; if either value is missing, a fixed zero text is shown.
            if (file.file_time != null && file.file_size != null) {
                fileInfo.text =
                    "${secToTime(file.file_time)}｜${String.format("%.2f", file.file_size!!.toDouble() / 1024000)}MB"
            } else {
                fileInfo.text = "0秒｜0M"
            }
            fileTime.text = getDateTime(file.start_time, "yyyy年M月d日 HH:mm:ss") // 上传时间
            // The score is rounded half up, so 87.5 shows as 88; a missing score shows 0.
            if (file.total_score != null) {
                fileScore.text = Math.round(file.total_score!!.toDouble()).toInt().toString()
            } else {
                fileScore.text = "0"
            }

            // Any status other than the two matched strings, null included, gets the not-uploaded
            // icon.
            if (file.status == "处理中") {
                statusImage.setImageResource(R.drawable.record_analysis_ing)
            } else if (file.status == "已分析") {
                statusImage.setImageResource(R.drawable.record_analysis_finish)
            } else {
                statusImage.setImageResource(R.drawable.record_not_upload)
            }

        }

        /**
         * 修改录音文件名称
         */
        fun editUserInfo(
            editUserContent: String,
            recordId: String,
            context: Context,
            fileName: TextView
        ) {
            val dialog: AlertDialog =
                AlertDialog.Builder(context).create()
            // The dialog is shown before its content is set, because its window and views are used
            // right after.
            dialog.show()
            if (dialog.window == null) {
                return
            }
            // AlertDialog sets this flag by default, which keeps the soft keyboard from appearing
            // for the EditText.
            dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            //设置对话框布局
            dialog.window!!.setContentView(R.layout.edit_userinfo)
            // These lookups work only after setContentView, and !! throws if edit_userinfo lacks
            // any of the ids.
            val updateContent: EditText = dialog.findViewById<EditText>(R.id.update_content)!!
            val btnSure: Button = dialog.findViewById<Button>(R.id.btn_sure)!!
            updateContent.setText(editUserContent)
            dialog.findViewById<TextView>(R.id.editTitle)!!.setText("修改录音名称")

            // One map serves the whole dialog, so repeated taps overwrite the same two keys.
            val hashMap: HashMap<String, String> = HashMap()
            btnSure.setOnClickListener {
                // Empty input sends nothing and shows a toast; whitespace-only input passes this
                // check.
                if (updateContent.text.toString().isNotEmpty() && updateContent.text.toString().length > 0) {
                    hashMap["record_id"] = recordId;
                    hashMap["file_name"] = updateContent.text.toString()
                    requestBackData(getBaseUrl() + "record/rechristen", "post", context, hashMap,
                        { data ->
                            run {
                                // On success the dialog closes and the row shows the new name; on
                                // failure only the message is toasted and the dialog stays open
                                // for another try.
                                Toast.makeText(context, "修改文件名成功", Toast.LENGTH_SHORT).show()
                                dialog.dismiss()
                                fileName.text = updateContent.text.toString()
                            }
                        },
                        { msg ->
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        }
                    )

                }else{
                    Toast.makeText(context, " 输入值不能为空", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    class GroupFooter(v: View) : RecyclerView.ViewHolder(v) {
    }

    class ListBottom(v: View) : RecyclerView.ViewHolder(v) {
        fun bindData(content: String) {
        }
    }

    /**
     * Header, Footer and Bottom are singletons, while Item wraps one MyFile per file row.
     */
    sealed class DataItem {

        object Header : DataItem()

        data class Item(val file: MyFile) : DataItem()

        object Footer : DataItem()

        object Bottom : DataItem()
    }

}
