/*
 * Shows the signed-in user's profile and settings screen. observerUI adds up the size of the
 * recording files listed in MyFileDB, fetches the profile from the server, fills the views and
 * copies the fields into the shared User and Constant objects. initListener wires the rows to
 * other screens, to name and signature editing, to the head-picture popup, to cache clearing, to
 * logout and to the Bluetooth permission flow. The edit dialog and the picture screens each end by
 * calling observerUI again, so the display refreshes from the server. recordDB and recordList are
 * assigned only in observerUI, and the clear-cache handler depends on them, so observerUI must run
 * before that row is tapped.
 */
package com.milevex.cloudmanager.ui.mine

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.alibaba.fastjson.JSON
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseFragment
import com.milevex.cloudmanager.http.data.baseUrl
import com.milevex.cloudmanager.takepic.PhotoHeadPicResultActivity
import com.milevex.cloudmanager.takepic.TakeHeadPicResultActivity
import com.milevex.cloudmanager.ui.files.data.MyFileDB
import com.milevex.cloudmanager.ui.mine.privacyagreement.PrivacyAgreementShowActivity
import com.milevex.cloudmanager.ui.mine.rule.RuleActivity
import com.milevex.cloudmanager.ui.mine.share.ShareAndLookActivity
import com.milevex.cloudmanager.ui.mine.share.ShareCodeActivity
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.user.blueconnect.BleModel
import com.milevex.cloudmanager.user.blueconnect.BlueToothConnectActivity
import com.milevex.cloudmanager.user.blueconnect.Records
import com.milevex.cloudmanager.user.data.User
import com.milevex.cloudmanager.user.login.LoginActivity
import com.milevex.cloudmanager.user.updatepasswrod.UpdatePasswordActivity
import com.milevex.cloudmanager.user.voice.RoundVeinListActivity
import com.milevex.cloudmanager.utils.albumPermission
import com.milevex.cloudmanager.utils.DataCleanManagerUtils
import com.milevex.cloudmanager.utils.requestBackData
import com.milevex.cloudmanager.utils.returnRes
import com.milevex.cloudmanager.utils.setHTTPImage
import com.milevex.cloudmanager.utils.ui.extend.setOnIntervalClickListener
import com.milevex.cloudmanager.utils.ui.view.CircleImageView

import java.io.File
import java.util.ArrayList

class MineFragment : BaseFragment() {
    /**
     * Holds the dialog most recently created by editUserInfo; the request's success callback
     * dismisses whatever this field points to when the response arrives.
     */
    var builder: AlertDialog? = null

    /**
     * Replaced with a freshly inflated sheet on every showPopWindow call.
     */
    private var contentPopView: View? = null
    /**
     * Assigned in observerUI; the clear-cache handler dereferences it with !!, so it throws if
     * observerUI has not run yet.
     */
    private var recordDB: MyFileDB? = null
    /**
     * Snapshot taken in observerUI; cache clearing iterates this list and does not reload it
     * afterwards.
     */
    private var recordList: ArrayList<Records> = arrayListOf()

    // 请求权限集合
    private val mPermissionList: ArrayList<String> = ArrayList()

    override fun getViewId(): Int {
        return R.layout.fragment_mine
    }

    override fun onBundle(bundle: Bundle) {

    }

    @SuppressLint("SetTextI18n")
    override fun observerUI() {
        recordDB = MyFileDB(requireContext(), Constant.userId)
        // Replaces the previous snapshot each time observerUI runs, including after an edit or a
        // returned activity result.
        recordList = recordDB!!.selectAllForStatus()
        // Only files that still exist add to the total; for example, records of 1024 and 2048
        // bytes plus one missing file give 3072, which is passed as a Double for formatting.
        var size = 0L
        for(index in 0 until recordList.size){
            val path = recordList[index].path
            val file = File(path)
            if(file.exists()){
                size += file.length()
            }
        }
        requireView().findViewById<MaterialTextView>(R.id.cache).text = DataCleanManagerUtils.getFormatSize(size.toDouble())

        val userPhone=requireView().findViewById<MaterialTextView>(R.id.userPhone)
         val userName=requireView().findViewById<MaterialTextView>(R.id.userName)
        val signaure=requireView().findViewById<MaterialTextView>(R.id.sign)
        val picImage=requireView().findViewById<CircleImageView>(R.id.headPic)
        val leftDuration=requireView().findViewById<MaterialTextView>(R.id.leftDuration)
        val params: MutableMap<String, String> = mutableMapOf()
        // Loads the profile; the first lambda parses the JSON body's "data" object and the second
        // shows the message it receives as a toast.
        requestBackData("${baseUrl}user/information", "get", requireContext(), params, {
            val data =JSON.parseObject(it).getJSONObject("data")
            // The project id and name are overwritten only when the response carries use_project;
            // otherwise the earlier values in Constant and User are kept.
            if(data.get("use_project")!=null){
                Constant.projectId = data.getJSONObject("use_project").getString("project_id")
                User.userProject = data.getJSONObject("use_project").getString("project_name")
            }
            User.user_name = returnRes(data,"name")
            userPhone.text= returnRes(data,"phone")
            userName.text=User.user_name
            User.signature = returnRes(data,"signature")
            // A null or empty signature is normalised to "" in User, so later edit dialogs open
            // with an empty field, while the view shows placeholder text.
            if(User.signature!=null && User.signature!!.isNotEmpty() && User.signature!!.length > 0){
                signaure.text=User.signature
            }else{
                User.signature = ""
                signaure.text="暂无简介"
            }
            // The analyst_time value is put into the label text as returned, without conversion.
            leftDuration.text="剩余分析时长：${returnRes(data,"analyst_time")}分钟"
            User.key = returnRes(data,"key")
            User.qrcode = returnRes(data,"qrcode")
            User.portrait = returnRes(data,"portrait")
            setHTTPImage(picImage,User.portrait.toString())
        }, {
            // The response can arrive after the fragment is detached, and requireContext would
            // throw then, so the toast is skipped in that case.
            if(isAdded){
                Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun initListener() {
        requireView().findViewById<ConstraintLayout>(R.id.pointRule).setOnClickListener {
            requireActivity().startActivity(Intent(requireActivity(), RuleActivity::class.java))
        }
        requireView().findViewById<ConstraintLayout>(R.id.relationUser).setOnClickListener {
            // This row and the next open the same activity and differ only in the Long "key"
            // extra, 1 here and 2 below.
            requireActivity().startActivity(Intent(requireActivity(), ShareAndLookActivity::class.java).putExtras(Bundle().apply {
                putLong("key", 1)
            }))
        }
        requireView().findViewById<ConstraintLayout>(R.id.haveCheck).setOnClickListener {
            requireActivity().startActivity(Intent(requireActivity(), ShareAndLookActivity::class.java).putExtras(Bundle().apply {
                putLong("key", 2)
            }))
        }
        requireView().findViewById<ImageButton>(R.id.myCode).setOnClickListener {
            requireActivity().startActivity(Intent(requireActivity(), ShareCodeActivity::class.java).putExtras(Bundle().apply {
                // The receiving activity reads the "toolbar" Boolean extra.
                putBoolean("toolbar", true)
            }))
        }
        requireView().findViewById<ImageButton>(R.id.editSign).setOnClickListener {
            // true selects signature mode, which has a 30-character limit; the nickname button
            // passes false, which gives 10.
            editUserInfo(User.signature.toString(),true)
        }

        requireView().findViewById<ImageButton>(R.id.editNickname).setOnClickListener {
            editUserInfo(User.user_name.toString(),false)
        }
        requireView().findViewById<CircleImageView>(R.id.headPic).setOnIntervalClickListener {
            showPopWindow()
        }
        requireView().findViewById<ConstraintLayout>(R.id.myVoice).setOnClickListener {
            startActivity(Intent(requireActivity(), RoundVeinListActivity::class.java))
        }
        requireView().findViewById<ConstraintLayout>(R.id.editPassword).setOnClickListener {
            startActivity(Intent(requireActivity(), UpdatePasswordActivity::class.java))
        }
        requireView().findViewById<ConstraintLayout>(R.id.privacyAgreement).setOnClickListener {
            startActivity(Intent(requireActivity(), PrivacyAgreementShowActivity::class.java))
        }
        requireView().findViewById<ConstraintLayout>(R.id.clearCache).setOnClickListener {
            // For each record, deletes the .wav file and the .pcm and .opus files derived from its
            // path, then marks the record with status 6 in the database.
            requireView().findViewById<MaterialTextView>(R.id.cache).text="正在清理中..."
            for(records in recordList){
                val path = records.path
                val name = records.name
                val file = File(path)
                if(file.exists()){
                    file.delete()
                }
                // replace swaps every ".wav" in the path, e.g. "/r/a.wav" becomes "/r/a.pcm".
                val pcm = File(path.replace(".wav",".pcm"))
                if(pcm.exists()){
                    pcm.delete()
                }
                val opus = File(path.replace(".wav",".opus"))
                if(opus.exists()){
                    opus.delete()
                }
                recordDB!!.updateRecordStatus(name , 6)
            }
            // Sets the label directly instead of recomputing, because every listed file was just
            // deleted; recordList keeps the old entries until observerUI runs again.
            requireView().findViewById<MaterialTextView>(R.id.cache).text="0kb"
            Toast.makeText(requireContext(),"清理完成",Toast.LENGTH_SHORT).show()
        }
        requireView().findViewById<MaterialButton>(R.id.logout).setOnClickListener {
            val params: MutableMap<String, String> = mutableMapOf()
            // On success, clears the sync and encode queues and their counters, tells a connected
            // device "APP+OFF" before disconnecting, resets Constant, then opens login and
            // finishes the host activity.
            requestBackData("${baseUrl}logout", "get", requireContext(), params, {
                Constant.waitSysn.clear()
                Constant.waitEncode.clear()
                Constant.sysnFinish = 0
                Constant.encodeFinish = 0
                if(Constant.isConnect){
                    // The send comes before the disconnect so the device receives the message
                    // while the link is still up.
                    BleModel.bleToothUtil!!.send("APP+OFF")
                    BleModel.bleToothUtil!!.disconnect()
                }
                Constant.init()
                Toast.makeText(requireContext(), "退出成功", Toast.LENGTH_SHORT).show()
                val intent = Intent(requireContext(), LoginActivity::class.java)
                startActivity(intent)
                requireActivity().finishAfterTransition()
            }, {
                Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show()
            })
        }
        requireView().findViewById<ConstraintLayout>(R.id.myDevice).setOnClickListener {
            // From API 31 the BLUETOOTH_SCAN grant is checked; below that, coarse location stands
            // in for it.
            val scanPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                scanPermission()
            } else {
                locationPermission()
            }
            if (!scanPermission) {
                // Both request paths run when the check fails, so the user can see more than one
                // permission prompt; the connect screen opens only on a later tap once the grant
                // is present.
                initPermission()
                requestRecordPermission()
            } else {
                startActivity(
                    Intent(
                        requireContext(),
                        BlueToothConnectActivity::class.java
                    )
                )
            }
        }
    }

    /**
     * Requests the Bluetooth runtime permissions on API 31 and above, or both location permissions
     * below that, under request code 1001.
     */
    private fun initPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // 申请蓝牙扫描权限
            mPermissionList.add(Manifest.permission.BLUETOOTH_SCAN)
            mPermissionList.add(Manifest.permission.BLUETOOTH_ADVERTISE)
            mPermissionList.add(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            // 申请定位权限
            mPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION)
            mPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // True whenever the branches above have run, since each adds entries first.
        if (mPermissionList.size > 0) {
            ActivityCompat.requestPermissions(requireActivity(), mPermissionList.toTypedArray(), 1001)
        }
    }

    @SuppressLint("MissingPermission")
    private fun scanPermission(): Boolean {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
    }

    @SuppressLint("SetTextI18n")
    fun editUserInfo(editUserContent: String,isUpdateSign:Boolean) {
        //弹出自定义Dialog
        builder = AlertDialog.Builder(requireContext()).create()
        // The dialog is shown before its window is used, and its content is then replaced with the
        // custom layout; the findViewById calls below therefore search edit_userinfo.
        builder!!.show()
        // If the dialog has no window, the method returns with the empty dialog still showing and
        // no listener attached.
        val window: Window = builder!!.window ?: return
        // AlertDialog sets this flag by default, and it keeps the soft keyboard from appearing for
        // the EditText.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        window.setContentView(R.layout.edit_userinfo)
        val content: EditText = builder!!.findViewById<EditText>(R.id.update_content) as EditText
        val sure: Button = builder!!.findViewById<Button>(R.id.btn_sure) as Button
        var title:TextView = builder!!.findViewById<TextView>(R.id.editTitle) as TextView
        content.setText(editUserContent)
        // The length filter limits the characters that can be typed; the signature branch replaces
        // the 10-character nickname limit with 30.
        var lengthFilter = arrayOf<InputFilter>(InputFilter.LengthFilter(10))
        title.text = "修改用户名"
        if(isUpdateSign){
            title.text = "修改个性签名"
            lengthFilter = arrayOf<InputFilter>(InputFilter.LengthFilter(30))
        }
        content.filters = lengthFilter
        // A single map serves every tap of the button, and because isUpdateSign is fixed per
        // dialog, only one key is ever written, overwritten on each retry.
        val params: MutableMap<String, String> = mutableMapOf()
        sure.setOnClickListener {
            // The emptiness check runs before line breaks are stripped, so input consisting only
            // of a newline passes and is sent as "".
            if (content.text.toString().isNotEmpty()) {
                // Line breaks are removed rather than rejected, e.g. "ab\ncd" is sent as "abcd".
                var contentStr = content.text.toString().replace("\n", "").replace("\r","")
                if(isUpdateSign){
                    params["signature"] = contentStr
                }else{
                    params["name"] = contentStr
                }
                requestBackData("${baseUrl}user/inforsave", "post", requireContext(), params, {
                    Toast.makeText(requireContext(), "修改个人信息成功", Toast.LENGTH_SHORT).show()
                    builder!!.dismiss()
                    // Reloads the profile from the server so the new value is shown as the server
                    // stores it.
                    observerUI()
                }, {
                    Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show()
                })
            } else {
                Toast.makeText(requireActivity(), " 输入值不能为空", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /*底部弹窗*/
    fun showPopWindow() {
        // Dims the host activity's window to half opacity while the sheet is open; the dismiss
        // listener and each button restore it to 1.
        val lp: WindowManager.LayoutParams = requireActivity().window.attributes
        lp.alpha = 0.5f
        requireActivity().window.attributes = lp
        contentPopView = LayoutInflater.from(requireActivity())
            .inflate(R.layout.headpic_navagation_sheet, null)
        val popupWindow = PopupWindow(requireActivity())
        popupWindow.width = LinearLayout.LayoutParams.MATCH_PARENT
        popupWindow.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
        popupWindow.contentView = contentPopView
        //需要设置一下此参数，点击外边可消失
        //设置点击窗口外边窗口消失
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupWindow.isOutsideTouchable = true
        //设置此参数获得焦点，否则无法点击
        popupWindow.isFocusable = true
        popupWindow.isTouchable = true
        popupWindow.showAtLocation(
            requireActivity().window.decorView,
            Gravity.BOTTOM,
            0,
            0
        )
        // Restores full opacity however the popup closes, including outside taps, which the
        // buttons do not handle themselves.
        popupWindow.setOnDismissListener {
            lp.alpha = 1f
            requireActivity().window.attributes = lp
            popupWindow.dismiss()
        }
        val photo = contentPopView!!.findViewById<Button>(R.id.photo)
        val photoAlbum: Button = contentPopView!!.findViewById<Button>(R.id.photoAlbum)
        val cancelBtn: Button = contentPopView!!.findViewById<Button>(R.id.cancelBtn)
        photo.setOnClickListener(View.OnClickListener {
            // Without camera permission, the sheet stays open and the user must tap again after
            // granting; the settings toast appears whenever the system would not show a rationale.
            if (!voicePermission()) {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    Toast.makeText(requireActivity(), "请您去设置里开启读写相机权限", Toast.LENGTH_SHORT)
                        .show()
                }
                // Request code 1 is shared with the album branch and with the location request for
                // API 28 and below.
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    1
                )
            } else {
                lp.alpha = 1f
                requireActivity().window.attributes = lp
                popupWindow.dismiss()

                // Request code 1; onActivityResult ignores the code and the result, so any return
                // triggers a refresh.
                startActivityForResult(Intent(requireActivity(), PhotoHeadPicResultActivity::class.java), 1)
            }
        })
        photoAlbum.setOnClickListener {
            // writePermission checks only albumPermission, while the request below also asks for
            // READ_EXTERNAL_STORAGE.
            if (!writePermission()) {
                if (!shouldShowRequestPermissionRationale(albumPermission)) {
                    Toast.makeText(requireActivity(), "请您去设置里开启读写权限", Toast.LENGTH_SHORT)
                        .show()
                }
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf(
                        albumPermission,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ),
                    1
                )
            } else {
                lp.alpha = 1f
                requireActivity().window.attributes = lp
                popupWindow.dismiss()

                // Started for a result like the camera path, so the refresh after a new head
                // picture comes from onActivityResult.
                startActivityForResult(Intent(requireActivity(), TakeHeadPicResultActivity::class.java), 1)

            }
        }
        cancelBtn.setOnClickListener(View.OnClickListener {
            lp.alpha = 1f
            requireActivity().window.attributes = lp
            popupWindow.dismiss()
        })
    }

    //获取读写权限
    private fun writePermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            requireActivity(),
            albumPermission
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Checks only CAMERA, although the camera branch also requests WRITE_EXTERNAL_STORAGE.
     */
    private fun voicePermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            requireActivity(),
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    override fun init(savedInstanceState: Bundle?) {
        deleteBackTrack()
    }

    /**
     * Every returning activity result, of any code or outcome, repeats the full observerUI pass:
     * the database read, the size sum and the server fetch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        observerUI()
    }

    private fun locationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            requireActivity(),
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * On API 28 and below, requests fine and coarse location under code 1; above that, background
     * location is added and code 2 is used, and the request is skipped only when all three are
     * already granted.
     */
    private fun requestRecordPermission() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (!(ActivityCompat.checkSelfPermission(requireActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        &&  ActivityCompat.checkSelfPermission(requireActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                val permission = arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                ActivityCompat.requestPermissions(requireActivity(), permission, 1)
            }
        } else { //Android Q 这里请求位置永远授权
            if (!(ActivityCompat.checkSelfPermission(requireActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        &&  ActivityCompat.checkSelfPermission(requireActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        &&  ActivityCompat.checkSelfPermission(requireActivity(),
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
                )) {
                val permission = arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                )
                ActivityCompat.requestPermissions(requireActivity(), permission, 2)
            }
        }
    }

}
