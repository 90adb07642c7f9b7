/*
 * Shows the user's recording list from the server's record/list endpoint, runs a background queue
 * of per-file jobs, and drives the two bottom-sheet dialogs that pick language, industry and
 * project before posting an analysis request. getListData refills mDataArray for the adapter and
 * rebuilds Constant.unUpload, then sysnRecord compares those server entries with rows in the local
 * MyFileDB and queues flag 0 (opusForWav) and flag 1 (device command plus local Recorder) jobs in
 * Constant.loopDatas. The IO coroutine from startLoopListener drains loopDatas and
 * encodeLoopDatas, allowing one encode at a time through Constant.isEncoding and one device job at
 * a time through Constant.isRecording. finishMethod updates counters and the time estimate and
 * refreshes the progress banner through sendMessage. UploadAnalysis fills the choice slots and
 * confirmUpload turns the chosen names into ids; nearly all of this state lives in Constant, so
 * other screens share the same queues, counters and selections.
 */
package com.milevex.cloudmanager.ui.home

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.google.android.material.textview.MaterialTextView
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseFragment
import com.milevex.cloudmanager.common.formatSecondsToHM
import com.milevex.cloudmanager.common.formatSecondsToHMS
import com.milevex.cloudmanager.http.data.baseUrl
import com.milevex.cloudmanager.ui.files.data.MyFileDB
import com.milevex.cloudmanager.ui.files.ui.ShowMoreAdapter
import com.milevex.cloudmanager.ui.manager.ZebraTabLayoutInstance
import com.milevex.cloudmanager.ui.manager.view.tablayout.ZebraTabLayout
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.user.blueconnect.BleModel
import com.milevex.cloudmanager.user.blueconnect.Records
import com.milevex.cloudmanager.utils.clearRecordFile
import com.milevex.cloudmanager.utils.getDateTime
import com.milevex.cloudmanager.utils.requestBackData
import com.milevex.cloudmanager.utils.showTopView
import com.milevex.cloudmanager.utils.toast
import com.milevex.cloudmanager.utils.audio.Recorder
import com.milevex.cloudmanager.utils.ui.extend.init
import com.milevex.cloudmanager.utils.ui.popupwindow.FileListPopupWindow
import java.io.File
import java.lang.Thread.sleep
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * getViewId, onBundle, init, initListener and observerUI override BaseFragment hooks. The list,
 * queue and dialog code below read and write shared fields in Constant as well as the fields
 * declared here.
 */
class FileListFragment : BaseFragment() {
    /**
     * Adapter of the "more" list popup; showPopWindow replaces it on every call.
     */
    private var adapter: ShowMoreAdapter? = null
    
    /**
     * Opened once in init, and only while the fragment is added. sysnRecord, finishMethod,
     * openRecord, insertRecord, resetRecordStatus and deleteRecord all use it with !!, so init
     * must have run first.
     */
    var recordDB: MyFileDB? = null
    /**
     * Non-null while a loop coroutine is running; init launches a new loop only while this is
     * null.
     */
    private var loopJob: Job? = null
    /**
     * The same JSONArray instance is handed to the adapter when the adapter is built; getListData
     * clears and refills it in place and never reassigns it.
     */
    var mDataArray:JSONArray =  JSONArray()
    /**
     * Industry name to its project JSONArray, filled from data.linkage in UploadAnalysis and read
     * in showPopWindow when an industry is picked from the more list.
     */
    val  industryProjectMap = HashMap<String, JSONArray>()
    /**
     * Project name to project_id; confirmUpload looks up Constant.project here and sends an empty
     * id when the name is absent.
     */
    val  projectMap = HashMap<String, Int>()
    /**
     * Language name to id, filled in UploadAnalysis. It is not cleared there, so a name seen in an
     * earlier dialog keeps its last id.
     */
    val  languageMap = HashMap<String, Int>()
    /**
     * Industry name to industry_id, filled in UploadAnalysis without clearing and read by
     * confirmUpload.
     */
    val  industryMap = HashMap<String, Int>()
    /**
     * Project names from index 4 on, the ones without a named slot; showPopWindow rebuilds it when
     * an industry is picked.
     */
    val  codeList = ArrayList<String>()
    /**
     * 3 selects the user's own list: the files layout, the shared top banner and btnView. Any
     * other value from the bundle's type key skips all banner code.
     */
    var state = 3L
    /**
     * Sent as user_id in every record/list request.
     */
    var userID = ""

    /**
     * Built on first access, which in this class is either init's RecyclerView setup or a
     * getListData success callback; state and userID are read at that moment, so later changes to
     * them do not reach the adapter. Because the build is deferred, mclearListener, declared
     * below, is already set when it runs.
     */
    internal val mFileListAdapter: FileListAdapter by lazy {
        FileListAdapter(requireContext(), mclearListener, mDataArray, state, userID)
    }

    /**
     * Adapter callback in which position selects the action: -2 opens the rename dialog, -1
     * reloads the list, and any other value is a row position used either for the record/dealer
     * request or for opening the analysis flow.
     */
    private val mclearListener = object : FileListAdapter.Interface {
        override fun onWork(recordId: String, filename:String, position: Int) {

            when (position) {
                 -2 -> {
                     // For -2 the filename argument is the current display name, which prefills
                     // the rename field.
                     editUserInfo(filename, recordId, requireActivity())
                 }
                 -1 -> {
                     // Any exception from the reload is swallowed, for example requireView
                     // throwing when the fragment has no view.
                     try {
                         getListData(Constant.sort)
                     }catch (e: Exception){

                     }
                 }
                 else -> {

                     // With both values present, the record id is posted to record/dealer, and
                     // ClearWorkDeleted gets the filename and position for the success follow-up.
                     if(filename.isNotEmpty() && recordId.isNotEmpty()){
                         if(Constant.isConnect){
                             // The device command drops the .wav suffix: a filename of rec7.wav
                             // sends APP+D+rec7.
                             BleModel.bleToothUtil!!.send("APP+D+${filename.replace(".wav", "")}")
                         }
                         val  headers = HashMap<String, String>()
                         headers["record_id"] = recordId
                         requestBackData("${baseUrl}record/dealer","post", requireActivity(), headers, ClearWorkDeleted(this@FileListFragment, filename, position), ClearWorkMessage(this@FileListFragment))
                     }else{
                         // Without both values, the analysis flow starts: the language choice is
                         // emptied, project and industry go back to their default strings, and the
                         // record id is stored because confirmUpload later sends Constant.recordId
                         // as record_id.
                         Constant.language = ""
                         Constant.project = "默认码框"
                         Constant.industry = "默认行业"
                         Constant.recordId = recordId
                         val headers = java.util.HashMap<String, String>()
                         headers.put("record_id", recordId)
                         // ClearWorkUploadAnalysis handles the success answer and
                         // ClearWorkMessageAgain the error, both bound to this fragment.
                         requestBackData("${baseUrl}record/analysisDetails", "post", requireActivity(), headers, ClearWorkUploadAnalysis(this@FileListFragment), ClearWorkMessageAgain(this@FileListFragment))
                     }
                 }
             }
        }
    }

    override fun getViewId(): Int {
        // init and initListener look up top_view and btnView only when state is 3, matching the
        // layout chosen here.
        return if(state == 3L){
            R.layout.fragment_files_list
        }else{
            R.layout.fragment_other_files_list
        }
    }

    override fun onBundle(bundle: Bundle) {
        // Bundle.getLong returns 0 when type is missing, which selects the other layout; a missing
        // id becomes an empty user_id.
        state = bundle.getLong("type")
        userID = bundle.getString("id", "")
    }

    override fun observerUI() {
        // Loads the list in the order currently stored in Constant.sort.
        getListData(Constant.sort)
    }

    /**
     * Refreshes the progress banner through ZebraTabLayoutInstance; codes 1 and 0 compute the same
     * text, and code 0 also refreshes FileListPopupWindow, while any other code does nothing.
     * Example: connected, with sysnFinish 2, encodeFinish 1 and total 5, it shows a 3/5
     * in-progress text, plus the remaining time from formatSecondsToHM(totalDuration); at 5 or
     * more finished it switches to state 6, showing total/total.
     */
    @SuppressLint("SetTextI18n")
    private fun sendMessage(msg: Int) {
        when(msg){
            1 -> {//初次请求列表上传数据
                // Device jobs count toward progress only while connected, in line with sysnRecord
                // counting waitSysn into total only while connected.
                val completeNum = if(Constant.isConnect) (Constant.sysnFinish + Constant.encodeFinish) else Constant.encodeFinish
                if(completeNum >= Constant.total){
                    ZebraTabLayoutInstance.get().alertViewSetting(6, "已完成所有传输任务（${Constant.total}/${Constant.total}）", "")
                }else{
                    ZebraTabLayoutInstance.get().alertViewSetting(5, "正在传输并处理录音（${completeNum}/${Constant.total}）", "预计剩余${formatSecondsToHM(Constant.totalDuration)}")
                }
            }
            // Code 0 is what finishMethod sends after each finished job; it also logs the calling
            // thread.
            0 -> {
                Log.e("TAG", "sendMessage origin: " + Thread.currentThread())
                val completeNum = if(Constant.isConnect) (Constant.sysnFinish + Constant.encodeFinish) else Constant.encodeFinish
                if(completeNum >= Constant.total){
                    ZebraTabLayoutInstance.get().alertViewSetting(6, "已完成所有传输任务（${Constant.total}/${Constant.total}）", "")
                }else{
                    ZebraTabLayoutInstance.get().alertViewSetting(5, "正在传输并处理录音（${completeNum}/${Constant.total}）", "预计剩余${formatSecondsToHM(Constant.totalDuration)}")
                }

                FileListPopupWindow.create().notifyDataFileStreamWindow()
            }
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        // Every init resets the order to descending, so a sort chosen in initListener does not
        // survive the view being rebuilt.
        Constant.sort = "desc"
        //初始化一份数据库sqlite
        if (isAdded) {
            // Only the first init of this instance opens the database. The queue loop starts here
            // and ends at onDestroy; HomeV2Fragment adds the same instance again, which starts it
            // again, so one loop runs per live instance.
            if(recordDB == null){
                recordDB = MyFileDB(requireContext(), Constant.userId)
            }
            if(loopJob == null){
                startLoopListener()
            }
        }
        // Constant.isReopen is process-wide, so resetRecordStatus runs for the first init that
        // finds it false, not once per fragment. It needs recordDB, which is opened just above
        // only when the fragment is added.
        if(!Constant.isReopen){
            Constant.isReopen = true
            resetRecordStatus()
        }
        // Must run before any getListData call that posts runnable, since that post asserts
        // runnable is non-null.
        setUpRunnable()

        // If the adapter was not built yet, this access builds it with the current state and
        // userID.
        requireView().findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = mFileListAdapter
        }
        // Constant.topView is one shared view; the latest state-3 fragment to run init owns it,
        // and getListData and the runnable update that view.
        if(state == 3L){
            Constant.topView = requireView().findViewById(R.id.top_view)
            // The banner is restored from Constant when the view is rebuilt: PAUSE and CONTINUE
            // both fill in file name, status text and recordTime, and CONTINUE also relabels the
            // button. Other states leave the layout's defaults.
            if(ZebraTabLayoutInstance.get().state == ZebraTabLayout.PAUSE){
                Constant.topView.visibility = View.VISIBLE
                Constant.topView.findViewById<TextView>(R.id.fileName).text = Constant.blueFileName
                Constant.topView.findViewById<TextView>(R.id.runBoolean).text = "录音中..."
                Constant.topView.findViewById<TextView>(R.id.fileTime).text = Constant.recordTime
            }else if(ZebraTabLayoutInstance.get().state == ZebraTabLayout.CONTINUE){
                Constant.topView.visibility = View.VISIBLE
                Constant.topView.findViewById<TextView>(R.id.fileName).text = Constant.blueFileName
                Constant.topView.findViewById<TextView>(R.id.runBoolean).text = "暂停中..."
                Constant.topView.findViewById<TextView>(R.id.fileTime).text = Constant.recordTime
                Constant.topView.findViewById<Button>(R.id.btnView).text ="重新录音"
            }

        }
        // Pull-to-refresh reloads in the current order.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeNewRefresh).init {
            getListData(Constant.sort)
        }


    }

    override fun initListener() {
        // btnView is wired only for state 3, and its click goes to showTopView.
        if(state == 3L){
            requireView().findViewById<Button>(R.id.btnView).setOnClickListener{
                showTopView(requireView().findViewById(R.id.btnView))
            }
        }


        // Toggles the order and reloads the list, as the two layouts below do.
        requireView().findViewById<TextView>(R.id.sortView).setOnClickListener {
            if(Constant.sort == "desc" ){
                requireView().findViewById<ConstraintLayout>(R.id.descLayout).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.ascLayout).visibility = View.VISIBLE
                Constant.sort = "asc"
            }else{
                requireView().findViewById<ConstraintLayout>(R.id.ascLayout).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.descLayout).visibility = View.VISIBLE
                Constant.sort = "desc"
            }
            getListData(Constant.sort)
        }

        // Same toggle as sortView: when the order is desc, the desc layout is hidden and the asc
        // layout shown, and the reverse otherwise, so tapping the visible layout swaps the two and
        // reloads.
        requireView().findViewById<ConstraintLayout>(R.id.descLayout).setOnClickListener {
            if(Constant.sort == "desc" ){
                requireView().findViewById<ConstraintLayout>(R.id.descLayout).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.ascLayout).visibility = View.VISIBLE
                Constant.sort = "asc"
            }else{
                requireView().findViewById<ConstraintLayout>(R.id.ascLayout).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.descLayout).visibility = View.VISIBLE
                Constant.sort = "desc"
            }
            getListData(Constant.sort)
        }

        // Identical toggle for the asc layout.
        requireView().findViewById<ConstraintLayout>(R.id.ascLayout).setOnClickListener {
            if(Constant.sort == "desc" ){
                requireView().findViewById<ConstraintLayout>(R.id.descLayout).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.ascLayout).visibility = View.VISIBLE
                Constant.sort = "asc"
            }else{
                requireView().findViewById<ConstraintLayout>(R.id.ascLayout).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.descLayout).visibility = View.VISIBLE
                Constant.sort = "desc"
            }
            getListData(Constant.sort)
        }
    }

    /**
     * Shows a rename dialog prefilled with editUserContent and, on confirm, posts record_id and
     * file_name to record/rechristen. EditUserInfoDone gets the context, the dialog and this
     * fragment for the success follow-up, and errors appear as a toast.
     */
    fun editUserInfo(editUserContent: String, recordId: String, context: Context){
        val dialog = AlertDialog.Builder(context).create()
        // show() comes before setContentView so that the dialog's window exists; if the window is
        // still null, nothing is set up and no listener is attached.
        dialog.show()
        if (dialog.window == null) {
            return
        }
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard appear for the EditText inside
        // this custom AlertDialog content.
        dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        dialog.window!!.setContentView(R.layout.edit_userinfo)
        var editText = dialog.findViewById<EditText>(R.id.update_content)
        val updateButton = dialog.findViewById<Button>(R.id.btn_sure)
        editText.setText(editUserContent)
        val textName = dialog.findViewById<TextView>(R.id.editTitle)
        textName.text = "修改录音名称"
        // One headers map serves every tap; each tap overwrites both keys, so a repeated tap sends
        // the latest text.
        val headers = HashMap<String, String>()

        updateButton.setOnClickListener {
            // Empty text is rejected locally with a toast and no request; text of spaces only is
            // not empty and is sent.
            if (editText.text.toString().isNotEmpty()) {
                headers["record_id"] = recordId
                headers["file_name"] = editText.text.toString() //修改的值
                requestBackData("${baseUrl}record/rechristen", "post", context, headers, EditUserInfoDone(context, dialog, this), {error -> Toast.makeText(context, error, Toast.LENGTH_SHORT).show()})
            }else{
                Toast.makeText(context, " 输入值不能为空", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun deleteRecordFile(filename: String){
        // Removes the file through clearRecordFile and then the database row of the same name;
        // exceptions from the row deletion are caught and ignored.
        clearRecordFile(filename)
        try {
            deleteRecord(filename)
        }catch (e: Exception){

        }
    }

    /**
     * Fetches record/list for userID, sorted by start_time in the given order (asc or desc from
     * Constant.sort, empty by default). It then rebuilds mDataArray and Constant.unUpload and,
     * when the database is open, the job queues via sysnRecord.
     */
    fun getListData(type: String = "", userId: String = "") {
        // Before the request, state 3 adjusts the shared banner: CONNECT hides it, and if it is
        // hidden while Constant.isConnect is true, runnable is posted for 1300 ms later and may
        // show it again for PAUSE or CONTINUE.
        if(state == 3L){
            if(ZebraTabLayoutInstance.get().state == ZebraTabLayout.CONNECT){
                Constant.topView.visibility = View.GONE
            }
            if(Constant.topView.visibility != View.VISIBLE){
                if(Constant.isConnect){
                    handler.postDelayed(runnable!!, 1300)
                }
            }
        }
        val recyclerText = requireView().findViewById<MaterialTextView>(R.id.recyclerText)
        val swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeNewRefresh)
        // The spinner runs for the request and is stopped on both success and error.
        swipeRefreshLayout?.isRefreshing = true
        requestBackData("${baseUrl}record/list", "post", requireActivity(), hashMapOf("user_id" to userID, "field" to "start_time", "sort" to type),{ data ->
            if(state == 3L){
                // A START state at answer time hides the banner.
                if(ZebraTabLayoutInstance.get().state == ZebraTabLayout.START){
                    Constant.topView.visibility = View.GONE
                }
            }
            if(swipeRefreshLayout.isRefreshing){
                swipeRefreshLayout.isRefreshing = false
            }
            // data is the array of records. An empty array gives an empty list and an empty
            // unUpload, because the range 0..size-1 is empty when size is 0.
            val result = JSONObject.parseObject(data).getJSONArray("data")
            val ownData = JSONArray()
            mDataArray.clear()
            // During PAUSE or CONTINUE, the record whose file_name equals Constant.blueFileName
            // (set by openRecord) is left out of the visible list; it still goes into unUpload
            // below.
            if(ZebraTabLayoutInstance.get().state == ZebraTabLayout.PAUSE || ZebraTabLayoutInstance.get().state == ZebraTabLayout.CONTINUE){
                for (i in 0 .. result.size -1){
                    if((result.getJSONObject(i).getString("file_name") != Constant.blueFileName)){
                        ownData.add(result.getJSONObject(i))
                    }
                    if(i == result.size-1){
                        break
                    }
                }
                mDataArray.addAll(ownData)
            }else{
                mDataArray.addAll(result)
            }
            // unUpload is rebuilt from scratch on each load, keyed by file_name, with every
            // returned record whose status_en is 0; a record without status_en is skipped.
            Constant.unUpload.clear()
            for (i in 0 .. result.size -1){
                val status = result.getJSONObject(i).getInteger("status_en")
                if(status != null){
                    if(status == 0){
                        Constant.unUpload[result.getJSONObject(i).getString("file_name")] = result.getJSONObject(i)
                    }
                }
                if(i == result.size-1){
                    break
                }
            }

            // recordDB stays null until init has run while the fragment was added; without it the
            // list still shows, but no jobs are queued.
            if(recordDB != null){
                sysnRecord()
            }



            // mDataArray was cleared and refilled in place, so a full refresh of the adapter is
            // signalled.
            mFileListAdapter.notifyDataSetChanged()

            if(mDataArray.size == 0){
                recyclerText.visibility = View.VISIBLE
            }else{
                recyclerText.visibility = View.GONE
            }
        }, { error ->
            //错误返回
            if(isAdded){
                // The toast needs an activity, so it is shown only while the fragment is added;
                // the spinner stops either way.
                requireActivity().toast(error)
            }
            if (swipeRefreshLayout.isRefreshing){
                swipeRefreshLayout.isRefreshing = false
            }
        })
    }



    /**
     * Matches local rows from selectSysn against Constant.unUpload and queues the work still open.
     * A local status 1 row still listed by the server enters waitEncode and gets a flag 0 job with
     * its local path. A status 0 row, or a server name with no local row, enters waitSysn when its
     * .opus form is in Constant.recordList and gets a flag 1 job with an empty path. Estimated
     * seconds accumulate in Constant.totalDuration, and Constant.total drives the banner.
     */
    @SuppressLint("SetTextI18n")
    private fun sysnRecord(){
        // selectSysn yields Records whose name, status and path are read below.
        val list = recordDB!!.selectSysn()
        // The five per-status maps are rebuilt on each call. waitEncode, waitSysn and
        // totalDuration are not cleared here and carry over between calls; the containsKey checks
        // below keep a name from being counted twice.
        Constant.uploadedRecordList.clear()
        Constant.sysnList.clear()
        Constant.uploadingList.clear()
        Constant.encodingList.clear()
        Constant.unSysnList.clear()
        // Names of all local rows, used after the loop to find server entries that have no local
        // row.
        var localList = ArrayList<String>()
        for(i in 0 until list.size){
            val records = list[i]
            val name = records.name
            val status = records.status
            localList.add(name)
            // Statuses 1, 2, 3, 0 and 7 go into their maps; a row with any other status only lands
            // in localList.
            when(status){
                1 -> {
                    Constant.uploadedRecordList[name] = records.path
                    // A status 1 file enters waitEncode only if it is not already there, the
                    // server still lists it with status_en 0, and it is not waiting for a device
                    // job.
                    if(!Constant.waitEncode.containsKey(name) && Constant.unUpload.containsKey(name)){
                        if(!Constant.waitSysn.containsKey(name)){
                            // Each encode job adds a flat 10 seconds to the estimate.
                            Constant.totalDuration += 10
                            Constant.waitEncode[name] = Constant.unUpload[name]
                        }
                    }
                }
                2 ->{
                    Constant.sysnList[name] = records.path
                }
                3 ->{
                    Constant.uploadingList[name] = records.path
                }
                0 ->{
                    Constant.unSysnList[name] = records.path
                    // Status 0 gets a device job when the server still lists the name, it is not
                    // already waiting, and Constant.recordList holds the name with .wav replaced
                    // by .opus (for rec7.wav, rec7.opus).
                    if(!Constant.waitSysn.containsKey(name) && Constant.unUpload.containsKey(name)){
                        if(Constant.recordList.contains(name.replace(".wav", ".opus"))){
                            if(Constant.recordMap.containsKey(name)){
                                val length = Constant.recordMap[name]!!
                                // The estimate is length / 20000 + 1 seconds in integer
                                // arithmetic: a length of 100000 adds 6 and 45000 adds 3. A name
                                // without a recordMap entry adds nothing but is still queued.
                                var duration = length / 20000 + 1
                                Constant.totalDuration += duration
                            }
                            Constant.waitSysn[name] = Constant.unUpload[name]
                        }
                    }
                }
                7 ->{
                    Constant.encodingList[name] = records.path
                }
            }
            if(i == list.size-1){
                break
            }
        }
        // A server entry with status_en 0 and no local row gets a device job under the same
        // recordList and waitSysn checks, so files known only to the server are queued too.
        for(name in Constant.unUpload.keys){
            if(!localList.contains(name) && Constant.recordList.contains(name.replace(".wav", ".opus"))){
                if(!Constant.waitSysn.containsKey(name) && Constant.unUpload.containsKey(name)){
                    if(Constant.recordMap.containsKey(name)){
                        val length = Constant.recordMap[name]!!
                        var duration = length / 20000 + 1
                        Constant.totalDuration += duration
                    }
                    Constant.waitSysn[name] = Constant.unUpload[name]
                }
            }
        }
        // total counts the waiting items, including waitSysn only while connected. When that gives
        // 0 (only waitSysn items, not connected), no banner update is sent.
        if(Constant.waitSysn.keys.size > 0 || Constant.waitEncode.keys.size > 0){
            Constant.total = if(Constant.isConnect) (Constant.waitSysn.keys.size + Constant.waitEncode.keys.size) else Constant.waitEncode.keys.size
            if(Constant.total > 0){
                sendMessage(1)//初次请求
            }
        }

        for(name in Constant.waitEncode.keys){
            // Only names whose local row had status 1 in this pass get an encode job, with the
            // path taken from uploadedRecordList. Within this class, waitEncode values are
            // unUpload entries stored under their own file_name, so opusName equals the key and
            // the path lookup finds it.
            if(Constant.uploadedRecordList.containsKey(name)){
                val opusMap = HashMap<String, String>()
                opusMap["flag"] = "0"
                val opusName = (Constant.waitEncode[name] as JSONObject).getString("file_name")
                opusMap.put("name", opusName)
                opusMap.put("path", Constant.uploadedRecordList[opusName]!!)
                // Duplicates are skipped by name in queueMap and by an equal map already in
                // loopDatas; HashMap equality compares entries, so the same flag, name and path
                // count as one job.
                if(!Constant.queueMap.containsKey(opusName) && !Constant.loopDatas.contains(opusMap)){
                    Constant.loopDatas.offer(opusMap)
                }
            }
        }

        // Every waitSysn name gets a flag 1 job with an empty path, under the same duplicate
        // checks; the flag 1 branch of the loop reads only the name.
        for(name in Constant.waitSysn.keys){
            val recordMap = HashMap<String, String>()
            recordMap["flag"] = "1"
            val recordName = (Constant.waitSysn[name] as JSONObject).getString("file_name")
            recordMap.put("name", recordName)
            recordMap.put("path", "")
            if(!Constant.queueMap.containsKey(recordName) && !Constant.loopDatas.contains(recordMap)){
                Constant.loopDatas.offer(recordMap)
            }
        }
    }

    /**
     * Closes out one job: frees the single encoder slot, sets the local row to status 7, counts a
     * device job (flag 1) or an encode (any other flag), lowers the time estimate and sends
     * progress code 0. sendMessage updates views, so this has to run on the main thread.
     */
    internal fun finishMethod(filename: String, flag: Int){

        Constant.isEncoding = false
        // Status 7 is the value sysnRecord sorts into encodingList on the next load.
        recordDB!!.updateRecordStatus(filename, 7)
        if(flag == 1){
            Constant.sysnFinish += 1
        }else{
            Constant.encodeFinish += 1
        }
        //释放对应文件的占用时间
        if(Constant.recordMap.containsKey(filename)){
            // The released estimate is length / 70000 + 1 seconds: a length of 140000 frees 3 and
            // 50000 frees 1. A file without a recordMap entry frees nothing.
            val length = Constant.recordMap[filename]!!
            var duration = length / 70000
            duration += 1
            Constant.totalDuration -= duration
        }
        // Clamped at 0 so the remaining-time text never goes negative.
        if(Constant.totalDuration <= 0){
            Constant.totalDuration = 0
        }

        // sysnRate values are two numbers joined by ###: the loop writes 90### plus seconds when a
        // device job starts, and 100###100 here marks the end.
        Constant.sysnRate[filename] = "100###100"
        Log.e("TAG", "finishMethod: ${activity} -- " +Thread.currentThread())
        sendMessage(0)
    }

    fun startLoopListener(){
        // The IO coroutine is cancelled at onDestroy and takes no new job after that. A job under
        // way still finishes on the main thread (NonCancellable), so the encoder flag is released.
        // An exception from one step drops that job only; the loop goes on.
        loopJob = GlobalScope.launch(Dispatchers.IO) {
            // isActive is checked only between passes and before the second queue. Thread.sleep
            // does not react to cancellation, so after cancel the loop may finish its current
            // sleep and one job before it stops.
            while (isActive) {
                try {
                    // One loopDatas item is taken per pass; after it is handled, the loop sleeps 2
                    // s before looking at encodeLoopDatas.
                    if (Constant.loopDatas.size > 0) { //分别从两个队列中取数据上传和编码
                        val map = Constant.loopDatas.poll()
                        if (null != map) {
                            // Flag 0 is an encode job; any other flag is handled as a device job.
                            if(map["flag"]!! == "0"){//编码
                                // A name present in queueMap is dropped here without being put
                                // back.
                                if(!Constant.queueMap.containsKey(map["name"]!!)){
                                    // Constant.isEncoding allows one encode at a time across both
                                    // queues, and finishMethod clears it; while it is set, the job
                                    // goes back to the tail.
                                    if(!Constant.isEncoding){
                                        Constant.isEncoding = true
                                        val path = map["path"]!!
                                        val file = File(path)
                                        rateMethod(file, map["name"]!!)
                                        // opusForWav runs on this IO thread and blocks the loop
                                        // until it returns, so no other job starts meanwhile.
                                        opusForWav(path)
                                        // finishEncodeJob runs on the main thread after opusForWav
                                        // returns.
                                        withContext(NonCancellable + Dispatchers.Main) {
                                            finishEncodeJob(this@FileListFragment, map)
                                        }
                                    }
                                    else {
                                        Constant.loopDatas.offer(map)
                                    }
                                }
                            }else{//上传
                                if(!Constant.queueMap.containsKey(map["name"]!!)){
                                    // Constant.isRecording allows one device job at a time; while
                                    // it is set, device jobs rotate to the tail.
                                    if(Constant.isRecording){
                                        Constant.loopDatas.offer(map)
                                    }else{
                                        if(Constant.isConnect){
                                            // With a connection, the loop waits 2 s, claims
                                            // isRecording, prepares the local file and row through
                                            // openRecord, stores the job in executorRecord and
                                            // sends APP+U+ with the name minus .wav (APP+U+rec7
                                            // for rec7.wav).
                                            sleep(2000)
                                            Constant.isRecording = true
                                            openRecord(map["name"]!!)
                                            Constant.executorRecord = map

                                            BleModel.bleToothUtil!!.send("APP+U+${map["name"]!!.replace(".wav", "")}")
                                        }
                                        // Runs whether or not the device is connected. A name
                                        // without a recordMap entry (sysnRecord queues those too)
                                        // counts as length 0.
                                        val length = Constant.recordMap[map["name"]!!] ?: 0
                                        // Example: a recordMap length of 60000 gives 60000 / 20000
                                        // + 1 = 4, stored as 90###4; a name with no entry gives
                                        // 90###1.
                                        val duration = length / 20000 + 1
                                        Constant.sysnRate[map["name"]!!] = "90###${duration}"
                                    }
                                }
                            }
                        }
                        sleep(2000)
                    }
                    // encodeLoopDatas is served only while the encoder is free, so an item taken
                    // from it is never put back.
                    if (isActive && Constant.encodeLoopDatas.size > 0 && !Constant.isEncoding) { //分别从两个队列中取数据上传和编码
                        val map = Constant.encodeLoopDatas.poll()
                        if (null != map) {
                            // The name is added to sysnedList as soon as the item is taken,
                            // whatever its flag; only flag 0 items are then encoded, and the
                            // others are dropped.
                            Constant.sysnedList.add(map["name"]!!)
                            if(map["flag"]!! == "0"){//编码
                                Constant.isEncoding = true
                                val path = map["path"]!!
                                val file = File(path)
                                rateMethod(file, map["name"]!!)
                                opusForWav(path)
                                // finishSyncJob runs on the main thread after encoding, just as
                                // finishEncodeJob does for the first queue.
                                withContext(NonCancellable + Dispatchers.Main) {
                                    finishSyncJob(this@FileListFragment, map)
                                }
                            }
                        }
                    }

                    // Both queues empty: pause briefly rather than spin on a core.
                    if (Constant.loopDatas.isEmpty() && Constant.encodeLoopDatas.isEmpty()) sleep(100)
                }catch (e: Exception){

                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        loopJob?.cancel()
        // Reset to null because init launches a loop only when loopJob is null.
        loopJob = null
    }

    /**
     * Prepares a device job for filename on the loop's IO thread. It sets Constant.blueFileName
     * (which getListData uses to hide this file during PAUSE or CONTINUE), asks Recorder for a new
     * file and sets up the recorder when createFilename returns true, then marks the existing
     * local row as status 2 or inserts a new one. Recorder errors, including requireContext
     * throwing after detach, are swallowed, and the database step still runs.
     */
    private fun openRecord(filename: String){
        val list = recordDB!!.selectAllRecord(filename)
        Constant.blueFileName = filename
        try {
            if(Recorder.createFilename(requireContext(), Constant.userId)){
                Recorder.setUpRecorder()
            }
        }catch (e: Exception){

        }

        if(list.size>0){
            recordDB!!.updateRecordStatus(filename, 2)
        }else{
            insertRecord(filename)//非本地录音文件
        }
    }

    private fun insertRecord(filename: String){
        val time = "${System.currentTimeMillis()}"
        // The new row gets a random UUID, the current time in milliseconds as text and
        // Recorder.audioPath from the Recorder call in openRecord; its arguments include 2, the
        // same value openRecord writes for an existing row. Insert errors are swallowed.
        val records = Records(UUID.randomUUID().toString(), filename, time, "", 0, 2, Recorder.audioPath)
        try {
            recordDB!!.insert(records)
        }catch (e: Exception){

        }
    }

    private fun resetRecordStatus(){
        // Runs while Constant.isReopen is false; the two updateVoice calls are made in this order
        // on recordDB, which must already be open.
        recordDB!!.updateVoice("1", "3")//修改状态为上传中的恢复默认上传
        recordDB!!.updateVoice("0", "2")
    }

    private fun deleteRecord(filename: String){
        recordDB!!.deleteRecordForName(filename)
    }

    /**
     * Second dialog of the upload flow: dims the activity window to alpha 0.5 and shows a bottom
     * popup with the record details and the current Constant language, industry and project. On
     * confirm it posts them to record/analysis for Constant.recordId. Any dismissal restores alpha
     * 1. The same duration text fills both duration fields.
     */
    @SuppressLint("SetTextI18n")
    fun confirmUpload(createDate: String, recordName: String, duration: String){
        val lastAttributes = requireActivity().window.attributes
        lastAttributes.alpha = 0.5f
        requireActivity().window.attributes = lastAttributes

        val view = LayoutInflater.from(requireActivity()).inflate(R.layout.upload_confirm_navagation_sheet, null)

        val lastBottomSheetPop: PopupWindow = PopupWindow(requireActivity())  // 创建PopupWindow实例
        lastBottomSheetPop.width = ViewGroup.LayoutParams.MATCH_PARENT
        lastBottomSheetPop.height = ViewGroup.LayoutParams.WRAP_CONTENT
        lastBottomSheetPop.contentView = view
        //设置popwindow的背景色是透明的
        lastBottomSheetPop.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lastBottomSheetPop.isOutsideTouchable = true
        lastBottomSheetPop.isFocusable = true
        lastBottomSheetPop.isTouchable = true

        lastBottomSheetPop.showAtLocation(requireActivity().window.decorView, Gravity.BOTTOM, 0, 0)//在屏幕底部显示

        // 设置PopupWindow的状态监听
        lastBottomSheetPop.setOnDismissListener {
            lastAttributes.alpha = 1f
            requireActivity().window.attributes = lastAttributes
            lastBottomSheetPop.dismiss()
        }

        val recordName1Content = view.findViewById<TextView>(R.id.record_name)
        val duration1Content = view.findViewById<TextView>(R.id.recordDuration)
        val waste1Content = view.findViewById<TextView>(R.id.wasteDuration)
        val createDateContent = view.findViewById<TextView>(R.id.create_date)
        val language1Content = view.findViewById<TextView>(R.id.language)
        val industry1Content = view.findViewById<TextView>(R.id.industry)
        val project1Content = view.findViewById<TextView>(R.id.project)
        recordName1Content.text = recordName
        duration1Content.text = duration
        waste1Content.text = duration
        createDateContent.text = createDate
        language1Content.text = Constant.language
        industry1Content.text = Constant.industry
        project1Content.text = Constant.project
        val uploadButton1Content = view.findViewById<TextView>(R.id.uploadButton)

        uploadButton1Content.setOnClickListener{//开始上传
            // Names are turned into ids through the maps filled in UploadAnalysis and
            // showPopWindow; a name not in its map, such as the default industry or project
            // string, is sent as an empty id.
            val  langId = if(languageMap.containsKey(Constant.language)) languageMap[Constant.language].toString() else ""
            val  industryId = if(industryMap.containsKey(Constant.industry)) industryMap[Constant.industry].toString() else ""
            val  projectId = if(projectMap.containsKey(Constant.project)) projectMap[Constant.project].toString() else ""
            // The industry and project names also go into remark, a JSON string built by
            // interpolation with a fixed project_version of 2.2.0.
            val remark = "{\"industry\":\"${Constant.industry}\",\"project\":\"${Constant.project}\",\"project_version\":\"2.2.0\"}"

            // ConfirmUploadSuccess gets this popup and the fragment; ConfirmUploadMessage handles
            // errors.
            requestBackData("${baseUrl}record/analysis","post", requireActivity(), hashMapOf("record_id" to Constant.recordId, "language_id" to langId, "industry_id" to industryId, "project_id" to projectId, "remark" to remark), ConfirmUploadSuccess(lastBottomSheetPop, this@FileListFragment), ConfirmUploadMessage(this@FileListFragment))
        }
    }

    /**
     * First dialog of the upload flow, built from a detail JSON with data.record_base_data,
     * data.language and data.linkage. It shows the record's name, duration and start time, fills
     * the language and industry slots and keeps the project slots hidden until an industry is
     * chosen. Its upload button closes this popup and opens confirmUpload with the texts shown
     * here. projectMap, codeList and industryProjectMap are cleared first so that the new record's
     * choices replace the old ones.
     */
    @SuppressLint("SetTextI18n")
    fun UploadAnalysis(analysisDetail: String) {
        val otherLanguageList = ArrayList<String>()
        val otherIndustryList = ArrayList<String>()
        industryProjectMap.clear()
        projectMap.clear()
        codeList.clear()
        val dataJson = JSONObject.parseObject(analysisDetail).getJSONObject("data")

        val lastAttributes = requireActivity().window.attributes
        lastAttributes.alpha = 0.5f
        requireActivity().window.attributes = lastAttributes

        val view = LayoutInflater.from(requireActivity()).inflate(R.layout.upload_navagation_sheet, null)
        val lastBottomSheetPop: PopupWindow = PopupWindow(requireActivity())  // 创建PopupWindow实例
        lastBottomSheetPop.width = ViewGroup.LayoutParams.MATCH_PARENT
        lastBottomSheetPop.height = ViewGroup.LayoutParams.WRAP_CONTENT
        lastBottomSheetPop.contentView = view
        //设置popwindow的背景色是透明的
        lastBottomSheetPop.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lastBottomSheetPop.isOutsideTouchable = true
        lastBottomSheetPop.isFocusable = true
        lastBottomSheetPop.isTouchable = true

        lastBottomSheetPop.showAtLocation(requireActivity().window.decorView, Gravity.BOTTOM, 0, 0)//在屏幕底部显示

        // 设置PopupWindow的状态监听
        lastBottomSheetPop.setOnDismissListener {
            lastAttributes.alpha = 1f
            requireActivity().window.attributes = lastAttributes
            lastBottomSheetPop.dismiss()
        }

        val uploadButtonContent = view.findViewById<TextView>(R.id.uploadButton)
        val recordNameContent = view.findViewById<TextView>(R.id.record_name)
        val durationContent =  view.findViewById<TextView>(R.id.duration)
        val createDateContent = view.findViewById<TextView>(R.id.create_date)
        recordNameContent.text =dataJson.getJSONObject("record_base_data").getString("file_show_name")
        val durationTime = dataJson.getJSONObject("record_base_data").getString("file_time")
        // file_time is parsed as a whole number of seconds and shown as hours, minutes and
        // seconds.
        durationContent.text = formatSecondsToHMS(durationTime.toInt())
        val createDateTime = dataJson.getJSONObject("record_base_data").getString("start_time")
        createDateContent.text = getDateTime(createDateTime, "yyyy年M月d日 HH:mm")

        // The confirm dialog receives the texts already shown here, not the raw JSON values.
        uploadButtonContent.setOnClickListener{//开始上传
            lastBottomSheetPop.dismiss()
            confirmUpload(createDateContent.text.toString(), recordNameContent.text.toString(), durationContent.text.toString())
        }

        // The first language becomes the default choice in Constant.language and the rest go to
        // otherLanguageList for the more list; every language name maps to its id for
        // confirmUpload.
        val languageJsonArr = dataJson.getJSONArray("language")
        for (i in 0 .. languageJsonArr.size -1){
            val nodeInfo = languageJsonArr.getJSONObject(i)
            languageMap[nodeInfo.getString("name")] = nodeInfo.getIntValue("id")
            if(i > 0){
                otherLanguageList.add(nodeInfo.getString("name"))
            }else{
                Constant.language = nodeInfo.getString("name")
            }
            if(i == languageJsonArr.size -1){
                break
            }
        }

        val otherLanguageMoreLayout = view.findViewById<ConstraintLayout>(R.id.otherLanguageMore)
        val otherLanguageLayout = view.findViewById<ConstraintLayout>(R.id.otherLanguage)
        val languageLayout = view.findViewById<ConstraintLayout>(R.id.countryLanguage)
        val languageTextView = view.findViewById<TextView>(R.id.countryLanguageText)
        val otherLanguageTextView = view.findViewById<TextView>(R.id.otherLanguageText)
        val otherLanguageMoreTextView = view.findViewById<TextView>(R.id.otherLanguageMoreText)
        val languageFlag = view.findViewById<TextView>(R.id.countryLanguageFlag)
        val otherLanguageFlag = view.findViewById<TextView>(R.id.otherLanguageFlag)
        val otherLanguageMoreFlag = view.findViewById<TextView>(R.id.otherLanguageMoreFlag)

        // The three language lists are parallel: index 0 is countryLanguage, 1 is otherLanguage
        // and 2 is otherLanguageMore, so each slot is addressed by the same index in all three.
        val codeLanguageLayoutList: ArrayList<ConstraintLayout> = ArrayList()
        codeLanguageLayoutList.add(languageLayout)
        codeLanguageLayoutList.add(otherLanguageLayout)
        codeLanguageLayoutList.add(otherLanguageMoreLayout)

        val codeLanguageTextList: ArrayList<TextView> = ArrayList()
        codeLanguageTextList.add(languageTextView)
        codeLanguageTextList.add(otherLanguageTextView)
        codeLanguageTextList.add(otherLanguageMoreTextView)

        val codeLanguageFlagList: ArrayList<TextView> = ArrayList()
        codeLanguageFlagList.add(languageFlag)
        codeLanguageFlagList.add(otherLanguageFlag)
        codeLanguageFlagList.add(otherLanguageMoreFlag)

        // Language slots by count, through setIndustry with three slots: 0 languages hide all of
        // them (flag 3 is not below 3); 1 shows slot 0; 2 shows slots 0 and 1; 3 or more show the
        // first language in slot 0, hide slot 1 and show the literal 更多 text in slot 2.
        when(languageJsonArr.size){
            0 -> {
                setIndustry(codeLanguageLayoutList, codeLanguageTextList, languageJsonArr, 3, "name")
            }
            1 -> {
                setIndustry(codeLanguageLayoutList, codeLanguageTextList, languageJsonArr, 0, "name")
            }
            2 -> {
                setIndustry(codeLanguageLayoutList, codeLanguageTextList, languageJsonArr, 1, "name")
            }
            else -> {
                setIndustry(codeLanguageLayoutList, codeLanguageTextList, languageJsonArr, 2, "name")
            }

        }

        // Slot 0, which holds the default language, starts out selected.
        languageLayout.setBackgroundResource(R.drawable.upload_button)
        languageFlag.visibility = View.VISIBLE

        val codeLanguageOnClickListener = UploadAnalysisLanguageListener(otherLanguageTextView, otherLanguageFlag, languageFlag, languageLayout, otherLanguageLayout, lastBottomSheetPop, this@FileListFragment, otherLanguageList, otherLanguageMoreTextView, codeLanguageFlagList, codeLanguageLayoutList, languageTextView, otherLanguageMoreLayout, otherLanguageMoreFlag)
        otherLanguageMoreLayout.setOnClickListener(codeLanguageOnClickListener)
        otherLanguageLayout.setOnClickListener(codeLanguageOnClickListener)
        languageLayout.setOnClickListener(codeLanguageOnClickListener)


        val codeOneLayout = view.findViewById<ConstraintLayout>(R.id.codeOne)
        val codeTwoLayout = view.findViewById<ConstraintLayout>(R.id.codeTwo)
        val codeThreeLayout = view.findViewById<ConstraintLayout>(R.id.codeThree)
        val codeFourLayout = view.findViewById<ConstraintLayout>(R.id.codeFour)
        val codeFourMoreLayout = view.findViewById<ConstraintLayout>(R.id.codeFourMore)
        val codeOneTextView = view.findViewById<TextView>(R.id.codeOneText)
        val codeTwoTextView = view.findViewById<TextView>(R.id.codeTwoText)
        val codeThreeTextView = view.findViewById<TextView>(R.id.codeThreeText)
        val codeFourTextView = view.findViewById<TextView>(R.id.codeFourText)
        val codeFourMoreTextView = view.findViewById<TextView>(R.id.codeFourMoreText)

        val codeOneFlag = view.findViewById<TextView>(R.id.codeOneFlag)
        val codeTwoFlag = view.findViewById<TextView>(R.id.codeTwoFlag)
        val codeThreeFlag = view.findViewById<TextView>(R.id.codeThreeFlag)
        val codeFourFlag = view.findViewById<TextView>(R.id.codeFourFlag)
        val codeFourMoreFlag = view.findViewById<TextView>(R.id.codeFourMoreFlag)


        // Project slots stay hidden here; setProjectView fills them once an industry's project
        // list is known, for example when an industry is picked in showPopWindow.
        codeOneLayout.visibility = View.GONE
        codeTwoLayout.visibility = View.GONE
        codeThreeLayout.visibility = View.GONE
        codeFourLayout.visibility = View.GONE
        codeFourMoreLayout.visibility = View.GONE

        // Five parallel project lists; index 4 is the slot setProject labels 更多 when there are
        // five or more projects.
        val codeLayoutList: ArrayList<ConstraintLayout> = ArrayList()
        codeLayoutList.add(codeOneLayout)
        codeLayoutList.add(codeTwoLayout)
        codeLayoutList.add(codeThreeLayout)
        codeLayoutList.add(codeFourLayout)
        codeLayoutList.add(codeFourMoreLayout)

        val codeTextList: ArrayList<TextView> = ArrayList()
        codeTextList.add(codeOneTextView)
        codeTextList.add(codeTwoTextView)
        codeTextList.add(codeThreeTextView)
        codeTextList.add(codeFourTextView)
        codeTextList.add(codeFourMoreTextView)

        val codeFlagList: ArrayList<TextView> = ArrayList()
        codeFlagList.add(codeOneFlag)
        codeFlagList.add(codeTwoFlag)
        codeFlagList.add(codeThreeFlag)
        codeFlagList.add(codeFourFlag)
        codeFlagList.add(codeFourMoreFlag)

        val codeOnClickListener = UploadAnalysisCodeListener(codeFourMoreTextView, this@FileListFragment, codeLayoutList, codeTextList, codeFlagList, codeFourMoreLayout, codeFourMoreFlag, lastBottomSheetPop)
        codeOneLayout.setOnClickListener(codeOnClickListener)
        codeTwoLayout.setOnClickListener(codeOnClickListener)
        codeThreeLayout.setOnClickListener(codeOnClickListener)
        codeFourLayout.setOnClickListener(codeOnClickListener)
        codeFourMoreLayout.setOnClickListener(codeOnClickListener)

        val industryLayout = view.findViewById<ConstraintLayout>(R.id.industryOne)
        val industryTwoLayout = view.findViewById<ConstraintLayout>(R.id.industryTwo)
        val industryThreeLayout = view.findViewById<ConstraintLayout>(R.id.industryThree)
        val industryFourLayout = view.findViewById<ConstraintLayout>(R.id.industryFour)
        val industryMoreLayout = view.findViewById<ConstraintLayout>(R.id.industryMore)
        val industryTextView = view.findViewById<TextView>(R.id.industryOneText)
        val industryTwoTextView = view.findViewById<TextView>(R.id.industryTwoText)
        val industryThreeTextView = view.findViewById<TextView>(R.id.industryThreeText)
        val industryFourTextView = view.findViewById<TextView>(R.id.industryFourText)
        val industryMoreTextView = view.findViewById<TextView>(R.id.industryMoreText)

        val industryFlag = view.findViewById<TextView>(R.id.industryOneFlag)
        val industryTwoFlag = view.findViewById<TextView>(R.id.industryTwoFlag)
        val industryThreeFlag = view.findViewById<TextView>(R.id.industryThreeFlag)
        val industryFourFlag = view.findViewById<TextView>(R.id.industryFourFlag)
        val industryMoreFlag = view.findViewById<TextView>(R.id.industryMoreFlag)
        val industryJsonArr = dataJson.getJSONArray("linkage")

        // Each industry name maps to its industry_id for confirmUpload and to its project array
        // for showPopWindow.
        for (i in 0 .. industryJsonArr.size -1){
            val industryInfo = industryJsonArr.getJSONObject(i)
            // Industries from index 3 on go to otherIndustryList. setIndustry hides slot 3 when
            // there are five or more, so these are the ones without a visible slot. With exactly
            // four, the fourth is both shown and in otherIndustryList.
            if(i >= 3){
                otherIndustryList.add(industryInfo.getString("industry_name"))
            }

            industryMap[industryInfo.getString("industry_name")] = industryInfo.getIntValue("industry_id")
            industryProjectMap[industryInfo.getString("industry_name")] = industryInfo.getJSONArray("project")
            if(i == industryJsonArr.size -1){
                break
            }
        }
        val industryLayoutList: ArrayList<ConstraintLayout> = ArrayList()
        industryLayoutList.add(industryLayout)
        industryLayoutList.add(industryTwoLayout)
        industryLayoutList.add(industryThreeLayout)
        industryLayoutList.add(industryFourLayout)
        industryLayoutList.add(industryMoreLayout)


        val industryTextList: ArrayList<TextView> = ArrayList()
        industryTextList.add(industryTextView)
        industryTextList.add(industryTwoTextView)
        industryTextList.add(industryThreeTextView)
        industryTextList.add(industryFourTextView)
        industryTextList.add(industryMoreTextView)

        val industryFlagList: ArrayList<TextView> = ArrayList()
        industryFlagList.add(industryFlag)
        industryFlagList.add(industryTwoFlag)
        industryFlagList.add(industryThreeFlag)
        industryFlagList.add(industryFourFlag)
        industryFlagList.add(industryMoreFlag)

        // Industry slots by count, through setIndustry with five slots: 0 hides them all (flag 5);
        // 1 to 4 show that many slots with names; 5 or more show slots 0 to 2, hide slot 3 and
        // show the literal 更多 text in slot 4.
        when(industryJsonArr.size){
            0 -> {
                setIndustry(industryLayoutList, industryTextList, industryJsonArr, 5, "industry_name")
            }
            1 -> {
                setIndustry(industryLayoutList, industryTextList, industryJsonArr, 0, "industry_name")
            }
            2 -> {
                setIndustry(industryLayoutList, industryTextList, industryJsonArr, 1, "industry_name")
            }
            3 -> {
                setIndustry(industryLayoutList, industryTextList, industryJsonArr, 2, "industry_name")
            }
            4 -> {
                setIndustry(industryLayoutList, industryTextList, industryJsonArr, 3, "industry_name")
            }
            else -> {
                setIndustry(industryLayoutList, industryTextList, industryJsonArr, 4, "industry_name")
            }

        }

        // One listener serves all five industry slots; it also receives the project slot lists and
        // otherIndustryList.
        val onClickListener = UploadAnalysisIndustryListener(industryMoreTextView, this@FileListFragment, industryTextView, codeLayoutList, codeTextList, industryLayoutList, industryTextList, industryFlagList, codeFlagList, industryTwoTextView, industryThreeTextView, industryFourTextView, industryMoreLayout, industryMoreFlag, lastBottomSheetPop, otherIndustryList)

        // 将监听器设置为每个布局的点击事件
        industryLayout.setOnClickListener(onClickListener)
        industryTwoLayout.setOnClickListener(onClickListener)
        industryThreeLayout.setOnClickListener(onClickListener)
        industryFourLayout.setOnClickListener(onClickListener)
        industryMoreLayout.setOnClickListener(onClickListener)

    }


    /**
     * Clears the selected style and flag from every slot in both lists, then marks the last slot
     * of each as selected. In the lists UploadAnalysis builds, the last slot is the more entry, so
     * a pick from the more list shows as selected there.
     */
    private fun setSelected(languageFlagList: ArrayList<TextView>, layoutLanguageList: ArrayList<ConstraintLayout>){
        for(i in 0 until languageFlagList.size){
            languageFlagList[i].visibility = View.GONE
            if(i == languageFlagList.size-1){
                break
            }
        }
        for(i in 0 until layoutLanguageList.size){
            layoutLanguageList[i].setBackgroundResource(R.drawable.upload_button_nostroke)
            if(i == layoutLanguageList.size-1){
                break
            }
        }
        languageFlagList[languageFlagList.size-1].visibility = View.VISIBLE
        layoutLanguageList[layoutLanguageList.size-1].setBackgroundResource(R.drawable.upload_button)
    }

    /**
     * Project slots by count, through setProject with five slots: 0 hides them all (flag 5 is not
     * below 5); 1 to 4 show that many named slots; 5 or more show the first four names and 更多 in
     * slot 4, in line with codeList holding the projects from index 4 on.
     */
    internal fun setProjectView(dataJsonArr: JSONArray, codeLayoutList: ArrayList<ConstraintLayout>, codeTextList: ArrayList<TextView>){
        when(dataJsonArr.size){
            0 -> {
                setProject(codeLayoutList, codeTextList, dataJsonArr, 5, "project_name")
            }
            1 -> {
                setProject(codeLayoutList, codeTextList, dataJsonArr, 0, "project_name")
            }
            2 -> {
                setProject(codeLayoutList, codeTextList, dataJsonArr, 1, "project_name")
            }
            3 -> {
                setProject(codeLayoutList, codeTextList, dataJsonArr, 2, "project_name")
            }
            4 -> {
                setProject(codeLayoutList, codeTextList, dataJsonArr, 3, "project_name")
            }
            else -> {
                setProject(codeLayoutList, codeTextList, dataJsonArr, 4, "project_name")
            }

        }

    }

    /**
     * Hides every slot, then shows slots 0 up to flag with the key field of the entry at the same
     * index. When flag is the last index, slot flag-1 is skipped and the last slot shows 更多
     * instead of a name; a flag at or above the slot count leaves all slots hidden. Example with
     * five slots and flag 4: slots 0 to 2 get entries 0 to 2, slot 3 stays hidden and slot 4 shows
     * 更多.
     */
    private fun setIndustry(layoutList: ArrayList<ConstraintLayout>, textList: ArrayList<TextView>, industryArr: JSONArray, flag: Int, key: String){
        for (i in 0 .. layoutList.size -1){
            layoutList[i].visibility = View.GONE
            if(i == layoutList.size -1){
                break
            }
        }
        if(flag < layoutList.size){
            for (i in 0 .. layoutList.size -1){
                if(flag < i || (flag == layoutList.size -1) && (i == flag-1) ){
                    continue
                }
                layoutList[i].visibility = View.VISIBLE
                if(flag == layoutList.size -1 && i == flag){
                    textList[i].text = "更多"
                }else{
                    textList[i].text = industryArr.getJSONObject(i).getString(key)
                }
                if(i == layoutList.size -1){
                    break
                }
            }
        }
    }

    /**
     * Like setIndustry but with no skipped slot: slots 0 to flag show the entries' names, and flag
     * 4 then overwrites slot 4's text with 更多. setProjectView passes 4 only for five or more
     * entries, so reading entry 4 first stays in range. Example with six projects: slots 0 to 3
     * show projects 0 to 3 and slot 4 shows 更多.
     */
    private fun setProject(layoutList: ArrayList<ConstraintLayout>, textList: ArrayList<TextView>, industryArr: JSONArray, flag: Int, key: String){
        for (i in 0 .. layoutList.size -1){
            layoutList[i].visibility = View.GONE
            if(i == layoutList.size -1){
                break
            }
        }

        if(flag < layoutList.size){
            for (i in 0 .. layoutList.size -1){
                if(flag < i) {
                    continue
                }
                layoutList[i].visibility = View.VISIBLE
                textList[i].text = industryArr.getJSONObject(i).getString(key)

                if(i == layoutList.size -1){
                    break
                }
            }
        }

        if(flag == 4){
            layoutList[4].visibility = View.VISIBLE
            textList[4].text = "更多"
        }

    }

    /**
     * Toggles the industry at index flag. Other industry slots and every project slot lose their
     * selected style. A tap on the industry already in Constant.industry deselects it, hides all
     * project slots and resets industry and project to their default strings; any other tap stores
     * its text as Constant.industry and marks it selected, leaving Constant.project as it was.
     */
    internal fun setClickView(layoutList: ArrayList<ConstraintLayout>, textList: ArrayList<TextView>, flagList: ArrayList<TextView>, flag: Int, codeLayoutList: ArrayList<ConstraintLayout>, codeFlagList: ArrayList<TextView>){
        for (i in 0 .. layoutList.size -1){
            if( i != flag){
                layoutList[i].setBackgroundResource(R.drawable.upload_button_nostroke)
                flagList[i].visibility = View.GONE
            }
            if(i == layoutList.size -1){
                break
            }
        }
        for (i in 0 .. codeLayoutList.size -1){
            codeLayoutList[i].setBackgroundResource(R.drawable.upload_button_nostroke)
            codeFlagList[i].visibility = View.GONE
            if(i == codeLayoutList.size -1){
                break
            }
        }

        if(textList[flag].text.toString() == Constant.industry){
            for (i in 0 .. codeLayoutList.size -1){
                codeLayoutList[i].visibility = View.GONE
                if(i == codeLayoutList.size -1){
                    break
                }
            }
            Constant.industry = "默认行业"
            Constant.project = "默认码框"
            layoutList[flag].setBackgroundResource(R.drawable.upload_button_nostroke)
            flagList[flag].visibility = View.GONE
        }else{
            Constant.industry = textList[flag].text.toString()
            layoutList[flag].setBackgroundResource(R.drawable.upload_button)
            flagList[flag].visibility = View.VISIBLE
        }
    }

    /**
     * The same toggle for projects: a second tap on the project in Constant.project resets it to
     * the default string, and any other tap selects it. Matching is by the displayed text.
     */
    internal fun setCodeClickView(layoutList: ArrayList<ConstraintLayout>, textList: ArrayList<TextView>, flagList: ArrayList<TextView>, flag: Int){
        for (i in 0 .. layoutList.size -1){
            if( i != flag){
                layoutList[i].setBackgroundResource(R.drawable.upload_button_nostroke)
                flagList[i].visibility = View.GONE
            }
            if(i == layoutList.size -1){
                break
            }
        }

        if(textList[flag].text.toString() == Constant.project){
            Constant.project = "默认码框"
            layoutList[flag].setBackgroundResource(R.drawable.upload_button_nostroke)
            flagList[flag].visibility = View.GONE
        }else{
            Constant.project = textList[flag].text.toString()
            layoutList[flag].setBackgroundResource(R.drawable.upload_button)
            flagList[flag].visibility = View.VISIBLE
        }
    }

    /**
     * Opens the more list for languages (flag 1), projects (2) or industries (3). A pick marks the
     * last slot selected through setSelected, stores the word in Constant, writes it into textView
     * and closes the list. For industries it also rebuilds projectMap and codeList from
     * industryProjectMap and redraws the project slots; a word missing from that map still becomes
     * Constant.industry but leaves the project slots as they were.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun showPopWindow(lastBottomSheetPop: PopupWindow, dataList: ArrayList<String>, textView: TextView, flag: Int, flagList: ArrayList<TextView>, layoutList: ArrayList<ConstraintLayout>, codeLayoutList: ArrayList<ConstraintLayout>, codeTextList: ArrayList<TextView>){
        //让背景变暗
        val lastAttributes = requireActivity().window.attributes
        lastAttributes.alpha = 0.5f
        requireActivity().window.attributes = lastAttributes
        val view = LayoutInflater.from(requireActivity()).inflate(R.layout.more_navagation_sheet, null)
        val bottomSheetPopupWindow: PopupWindow = PopupWindow(requireActivity())
        val pi = object : ShowMoreAdapter.PopInterface {
            override fun onWork(selectedWord: String) {
                setSelected(flagList, layoutList)
                when(flag){
                    1 ->{
                        Constant.language = selectedWord
                    }
                    2 ->{
                        Constant.project = selectedWord
                    }
                    3 -> {
                        if(industryProjectMap.containsKey(selectedWord)){
                            val jsonArr =  industryProjectMap[selectedWord]!!
                            projectMap.clear()
                            codeList.clear()
                            for (j in 0 .. jsonArr.size -1){
                                val projectInfo = jsonArr.getJSONObject(j)
                                // Projects from index 4 on have no named slot, so they go to
                                // codeList for the more list.
                                if(j >= 4){
                                    codeList.add(projectInfo.getString("project_name"))
                                }
                                projectMap[projectInfo.getString("project_name")] = projectInfo.getIntValue("project_id")
                                if(j == jsonArr.size -1){
                                    break
                                }
                            }
                            setProjectView(jsonArr, codeLayoutList, codeTextList)

                        }
                        Constant.industry = selectedWord
                    }
                }
                textView.text = selectedWord
                // Both closing paths re-show the parent: the dismiss listener below and
                // showParentPop. PopupWindow.showAtLocation returns without effect when the window
                // is already showing.
                bottomSheetPopupWindow.dismiss()
                showParentPop(lastBottomSheetPop)
            }

        }

        // Stored in the adapter field, replacing the one from any earlier call.
        adapter = ShowMoreAdapter(requireActivity(), pi, dataList)
        val listView = view.findViewById<ListView>(R.id.listView)
        // 设置适配器
        listView.adapter = adapter
        // More than eight entries fix the list at 800 pixels tall so that it scrolls; eight or
        // fewer keep the layout's own height.
        if(dataList.size > 8){
            val layoutParams = listView.layoutParams
            // 设置布局的高度
            layoutParams.height = 800
            // 将新的布局参数应用于列表视图
            listView.layoutParams = layoutParams
        }

        bottomSheetPopupWindow.width = ViewGroup.LayoutParams.MATCH_PARENT
        bottomSheetPopupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        bottomSheetPopupWindow.contentView = view
        //设置popwindow的背景色是透明的
        bottomSheetPopupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        bottomSheetPopupWindow.isOutsideTouchable = true
        bottomSheetPopupWindow.isFocusable = true
        bottomSheetPopupWindow.isTouchable = true
        bottomSheetPopupWindow.showAtLocation(requireActivity().window.decorView, Gravity.BOTTOM, 0, 0)//在屏幕底部显示


        // Any dismissal, including an outside touch, shows the parent popup at the bottom again.
        bottomSheetPopupWindow.setOnDismissListener {

            bottomSheetPopupWindow.dismiss()
            //让之前的sheet弹出
            lastBottomSheetPop.showAtLocation(requireActivity().window.decorView, Gravity.BOTTOM, 0, 0)
        }

    }
    private fun showParentPop(lastBottomSheetPop: PopupWindow){
        // Shows the parent popup again at the bottom of the activity window.
        lastBottomSheetPop.showAtLocation(requireActivity().window.decorView, Gravity.BOTTOM, 0, 0)
    }

    /**
     * Builds the delayed banner update that getListData posts. For PAUSE and CONTINUE it shows the
     * shared top view, stamps Constant.recordTime with the current time and sets the file name,
     * status and button texts; only PAUSE also writes the time into fileTime. Other states change
     * nothing.
     */
    private fun setUpRunnable(){
        runnable = Runnable {
            if(ZebraTabLayoutInstance.get().state == ZebraTabLayout.PAUSE){
                Constant.topView.visibility = View.VISIBLE
                Constant.recordTime = com.milevex.cloudmanager.utils.getDateTime("${System.currentTimeMillis()}", "yyyy年M月d日 HH:mm")
                Constant.topView.findViewById<TextView>(R.id.fileName).text = Constant.blueFileName
                Constant.topView.findViewById<TextView>(R.id.runBoolean).text = "录音中..."
                Constant.topView.findViewById<Button>(R.id.btnView).text ="暂停录音"
                Constant.topView.findViewById<TextView>(R.id.fileTime).text = Constant.recordTime
            }else if(ZebraTabLayoutInstance.get().state == ZebraTabLayout.CONTINUE){
                Constant.topView.visibility = View.VISIBLE
                Constant.recordTime = com.milevex.cloudmanager.utils.getDateTime("${System.currentTimeMillis()}", "yyyy年M月d日 HH:mm")
                Constant.topView.findViewById<TextView>(R.id.fileName).text = Constant.blueFileName
                Constant.topView.findViewById<TextView>(R.id.runBoolean).text = "暂停中..."
                Constant.topView.findViewById<Button>(R.id.btnView).text ="继续录音"
            }
        }
    }

}
