/*
 * Builds the signed-in user's profile screen, with remaining-time counters, paid-package cards and
 * shortcuts to related screens. init starts two requests, user/information and pay/cover, and
 * their results arrive through the two LiveData fields that observerUI subscribes to. The
 * user-info handler copies fields into the global User and Constant holders, which the edit dialog
 * and other screens read later. It also fills the views and stores timeList for the package-list
 * click. initListener wires the clicks, and a shared activity-result launcher plus the edit
 * dialog's save callback both refetch user information so the same observer redraws the screen.
 */
package com.milevex.cloudmanager.ui.mine

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputFilter.LengthFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.MutableLiveData

import com.android.origin.framework.glide.GlideExtend
import com.android.origin.framework.network.getJSONArrayItemFields
import com.android.origin.framework.network.getJSONFields
import com.android.origin.framework.network.getSecureJSONArray
import com.android.origin.framework.network.getSecureJSONObject
import com.android.origin.framework.network.initializeToObject
import com.android.origin.framework.network.dispose.response
import com.android.origin.framework.network.dispose.pack.Result
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseFragment
import com.milevex.cloudmanager.http.data.baseUrl
import com.milevex.cloudmanager.ui.mine.pay.PayActivity
import com.milevex.cloudmanager.ui.mine.record.MyRecordActivity
import com.milevex.cloudmanager.ui.mine.rule.RuleActivity
import com.milevex.cloudmanager.ui.mine.share.ShareAndLookActivity
import com.milevex.cloudmanager.ui.mine.share.ShareCodeActivity
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.user.blueconnect.BlueToothConnectActivity
import com.milevex.cloudmanager.user.data.User
import com.milevex.cloudmanager.user.login.LoginActivity
import com.milevex.cloudmanager.user.voice.RoundVeinListActivity
import com.milevex.cloudmanager.utils.SPUtil
import com.milevex.cloudmanager.utils.requestBackData
import com.milevex.cloudmanager.utils.toast
import com.milevex.cloudmanager.utils.ui.extend.setOnIntervalClickListener
import com.milevex.cloudmanager.utils.ui.popupwindow.loadingWindow
import com.milevex.cloudmanager.utils.ui.view.CircleImageView

import kotlin.concurrent.thread

class MineV2Fragment : BaseFragment() {
    /**
     * Holds the dialog made by the latest editUserInfo call so that its save callback can dismiss
     * it; each call replaces it with a new dialog.
     */
    var builder: AlertDialog? = null
    /**
     * Stays true until the first user-info response arrives. The loading window appears only while
     * it is true, so later refreshes after an edit or a payment update the views without it.
     */
    var isFirstRequest = true
    /**
     * Filled by initPermission and sent to requestPermissions with request code 1001.
     */
    private val mPermissionList = ArrayList<String>()
    /**
     * Carries user/information results from init, from the edit dialog's save and from the
     * activity-result launcher. observerUI observes it.
     */
    internal val userInfoLiveData: MutableLiveData<Result> by lazy {
        MutableLiveData<Result>()
    }
    /**
     * Carries the single pay/cover result posted from init.
     */
    private val payInfoLiveData: MutableLiveData<Result> by lazy {
        MutableLiveData<Result>()
    }
    /**
     * Takes the car object's content from pay/cover and goes to PayActivity as "info" with type
     * 11. It stays empty unless both the car and analyse pictures were non-blank.
     */
    var leftPayInfo: String = ""
    /**
     * Takes the analyse object's content and goes to PayActivity as "info" with type 12. It
     * follows the same both-pictures rule as leftPayInfo.
     */
    var rightPayInfo: String = ""
    /**
     * Holds the raw ana_remain_time_list text from the latest user-info response, or empty when
     * that list is empty. The packedTextTitle click treats blank as nothing bought.
     */
    var timeList: String = ""
    override fun observerUI() = with(requireView()) {
        // These four views are looked up once and captured by the user-info data callback, which
        // writes to them on every refresh.
        val userPhone = findViewById<MaterialTextView>(R.id.userPhone)
        val userName = findViewById<MaterialTextView>(R.id.userName)
        val userSign = findViewById<MaterialTextView>(R.id.sign)
        val headPic = findViewById<CircleImageView>(R.id.headPic)
        // The pay area changes only when both pictures are non-blank. If either is blank,
        // centerBack keeps its layout height, the images stay unloaded and both pay info strings
        // stay empty.
        payInfoLiveData.response(this@MineV2Fragment, data = { data, msg ->
            if (data.getSecureJSONObject("car").getJSONFields("picture")
                    .isNotBlank() && data.getSecureJSONObject("analyse").getJSONFields("picture").isNotBlank()
            ) {
                // Raises the container to dp_224 so that both pay images fit.
                findViewById<ConstraintLayout>(R.id.centerBack).apply {
                    layoutParams.height =
                        requireContext().resources.getDimension(R.dimen.dp_224).toInt()
                }
                // Loads the car picture into the left card and the analyse picture into the right
                // card. Each card's click sends the matching content string.
                findViewById<ImageView>(R.id.leftPayImage).apply {
                    GlideExtend.load(this, data.getSecureJSONObject("car").getJSONFields("picture"))
                }
                findViewById<ImageView>(R.id.rightPayImage).apply {
                    GlideExtend.load(this, data.getSecureJSONObject("analyse").getJSONFields("picture"))
                }
                // Both strings are read from the same response that supplied the pictures, so a
                // shown image always has its info string set.
                leftPayInfo = data.getSecureJSONObject("car").getJSONFields("content")
                rightPayInfo = data.getSecureJSONObject("analyse").getJSONFields("content")
            }
        })
        // Only the first load shows the loading window, anchored to the toolbar. Timeout and error
        // both close it and show a toast. On data, the toolbar, constraint and nSView are made
        // visible. The use_project fields, name, signature, key, qrcode and portrait are copied
        // into Constant and User before the views read User.user_name and User.signature.
        userInfoLiveData.response(this@MineV2Fragment, loading = {
            if (isFirstRequest) {
                loadingWindow().showLoadingExt(
                    requireActivity(), requireView().findViewById<Toolbar>(R.id.toolbar)
                )
            }
        }, timeOut = {
            loadingWindow().dismissLoadingExt()
            toast(requireContext(), "请求超时")
        }, error = {
            loadingWindow().dismissLoadingExt()
            toast(requireContext(), it.message.toString())
        }, data = { data, msg ->
            Log.e("TAG", "observerUI")
            loadingWindow().dismissLoadingExt()
            isFirstRequest = false
            findViewById<Toolbar>(R.id.toolbar).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.constraint).visibility = View.VISIBLE
            findViewById<NestedScrollView>(R.id.nSView).visibility = View.VISIBLE
            val json = data.initializeToObject()
            Constant.projectId =
                json.getSecureJSONObject("use_project").getJSONFields("project_id")
            User.userProject = json.getSecureJSONObject("use_project").getJSONFields("project_name")
            User.user_name = json.getJSONFields("name")
            userPhone.text = json.getJSONFields("phone")
            User.signature = json.getJSONFields("signature")
            User.key = json.getJSONFields("key")
            User.qrcode = json.getJSONFields("qrcode")
            User.portrait = json.getJSONFields("portrait")
            userName.text = User.user_name
            findViewById<AppCompatTextView>(R.id.toolbarTitle).text = User.user_name
            if (User.signature?.isNotEmpty() == true) {
                // A non-empty signature is shown exactly as the server sent it.
                userSign.text = User.signature
            } else {
                // A null or empty signature is set to "". The edit dialog opens with
                // User.signature.toString(), which would show "null" for a null value.
                User.signature = ""
                // Only the label gets placeholder text; the stored signature stays empty.
                userSign.text = "暂无简介"
            }
            GlideExtend.load(headPic, User.portrait.toString())
            val remainingTime =
                findViewById<TextView>(R.id.remainingTime)
            data.initializeToObject().apply {
                // If remain_time is missing, the supplied default text is used. Its digits are
                // then highlighted by settingRemainingTime.
                remainingTime.settingRemainingTime(getJSONFields("remain_time", "0小时0分0秒"))
                //列表不为空，就说明有分析包时间
                if (getSecureJSONArray("ana_remain_time_list").isNotEmpty()) {
                    //改变背景高度
                    findViewById<View>(R.id.userTimeBack).apply {
                        // A non-empty package list makes userTimeBack taller (dp_258) to make room
                        // for the package row. The empty branch below shrinks it to dp_188.
                        layoutParams.height =
                            requireContext().resources.getDimension(R.dimen.dp_258).toInt()
                    }
                    // The timeBack image follows userTimeBack: dp_230 here and dp_160 when the
                    // list is empty.
                    findViewById<ImageView>(R.id.timeBack).apply {
                        layoutParams.height =
                            requireContext().resources.getDimension(R.dimen.dp_230).toInt()
                    }
                    // Stores the whole list as text so the packedTextTitle click can pass it to
                    // TimeListActivity.
                    timeList = getJSONFields("ana_remain_time_list")
                    // The three package views are shown here and hidden in the empty branch, so
                    // each refresh reflects the current list.
                    findViewById<View>(R.id.textBack).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.packageRemainingTime).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.packedText).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.packageRemainingTime).apply {
                        // Only the first entry, index 0, sets this counter. Any other entries are
                        // reachable only through timeList.
                        settingRemainingTime(
                            getSecureJSONArray("ana_remain_time_list").getJSONArrayItemFields(
                                0,
                                "remain_time"
                            )
                        )
                        // The package name also comes from entry 0. When it is blank, the fallback
                        // text is used.
                        val title = getSecureJSONArray("ana_remain_time_list").getJSONArrayItemFields(
                            0,
                            "pak_ana_name"
                        )
                        // The end time is wrapped in fixed words before and after it, then placed
                        // on the second line under the title.
                        val end = "将于" + getSecureJSONArray("ana_remain_time_list").getJSONArrayItemFields(
                            0,
                            "pak_effect_end_time"
                        ) + "结束"
                        // Inside apply on a TextView, a plain findViewById would search that
                        // TextView's children. this@with searches from the fragment's root view
                        // instead.
                        this@with.findViewById<TextView>(R.id.packedText).apply {
                            // A blank title gives fixed plain text with no span; otherwise the
                            // title and end are joined by a newline.
                            text = if (title.isNotBlank()) {
                                // The bold span covers only the title's characters. For a title
                                // "AB" it spans 0..2, so the newline and the end line stay regular
                                // weight.
                                SpannableString("${title}\n${end}").apply {
                                    setSpan(
                                        StyleSpan(Typeface.BOLD),
                                        0,
                                        title.length,
                                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                                    )
                                }
                            } else {
                                "未购买 分析包"
                            }
                        }
                    }
                } else {
                    //改变背景高度
                    findViewById<View>(R.id.userTimeBack).apply {
                        // Shorter backgrounds are used when no package list came back.
                        layoutParams.height =
                            requireContext().resources.getDimension(R.dimen.dp_188).toInt()
                    }
                    findViewById<ImageView>(R.id.timeBack).apply {
                        layoutParams.height =
                            requireContext().resources.getDimension(R.dimen.dp_160).toInt()
                    }
                    // Clearing timeList makes a later packedTextTitle click show the toast, so it
                    // cannot open stale data from an earlier response.
                    timeList = ""
                    findViewById<TextView>(R.id.packageRemainingTime).visibility = View.GONE
                    findViewById<TextView>(R.id.packedText).visibility = View.GONE
                    findViewById<View>(R.id.textBack).visibility = View.GONE


                }
            }
        })
    }

    /**
     * Gives every digit its own white, 1.8x, bold span and leaves every other character plain. For
     * "12小时5分0秒", indices 0, 1, 4 and 6 are styled.
     */
    private fun TextView.settingRemainingTime(textString: String) {
        val spannableString = SpannableString(textString)
        // Walks each character index, so an empty string sets no spans and leaves the text empty.
        for (i in textString.indices) {
            if (textString[i].isDigit()) {
                val colorSpan = ForegroundColorSpan(
                    resources.getColor(R.color.colorWhite, null)
                )
                spannableString.setSpan(
                    colorSpan,
                    i, i + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                spannableString.setSpan(
                    RelativeSizeSpan(1.8f), i, i + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                spannableString.setSpan(
                    StyleSpan(Typeface.BOLD), i, i + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
        }
        // this@settingRemainingTime names the receiving TextView, not the fragment.
        this@settingRemainingTime.text = spannableString
    }


    @Deprecated("不再兼容接口")
    private fun TextView.settingRemainingTime(
        hour: String, minute: String, second: String
    ) {
        val colorMap = hashMapOf(
            Pair(0, hour.length),
            Pair(hour.length + 2, hour.length + 2 + minute.length),
            Pair(hour.length + 2 + minute.length + 2, hour.length + 2 + minute.length + 2 + second.length)
        )
        val colorText = "${hour}小时${minute}分钟${second}秒"
        val spannableString = SpannableString(colorText)
        for (c in colorMap) {
            spannableString.setSpan(
                ForegroundColorSpan(
                    resources.getColor(R.color.colorWhite,
                        null)
                ), c.key, c.value, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            spannableString.setSpan(
                RelativeSizeSpan(1.8f), c.key, c.value, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            spannableString.setSpan(
                StyleSpan(Typeface.BOLD), c.key, c.value, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        this@settingRemainingTime.text = spannableString

    }


    /**
     * Starts both requests: user/information as a GET with an empty parameter string, and
     * pay/cover as a POST with an empty map. Their results reach the LiveData observed in
     * observerUI.
     */
    override fun init(savedInstanceState: Bundle?) {
        deleteBackTrack()
        viewModel.getData("user/information", "", userInfoLiveData)
        viewModel.postData("pay/cover", HashMap(), payInfoLiveData)
    }

    override fun initListener() = with(requireView()) {
        // Opens the rule screen with no extras.
        findViewById<ConstraintLayout>(R.id.pointRule).setOnClickListener {
            requireActivity().startActivity(
                Intent(requireActivity(), RuleActivity::class.java), null
            )
        }
        // ShareAndLookActivity serves two entries that differ only by the Long extra "key": 1 here
        // and 2 for haveCheck.
        findViewById<ConstraintLayout>(R.id.relationUser).setOnClickListener {
            val bundle = Bundle()
            bundle.putLong("key", 1)
            val intent = Intent(requireActivity(), ShareAndLookActivity::class.java)
            intent.putExtras(bundle)
            requireActivity().startActivity(intent, null)
        }
        findViewById<ConstraintLayout>(R.id.haveCheck).setOnClickListener {
            val bundle = Bundle()
            bundle.putLong("key", 2)
            val intent = Intent(requireActivity(), ShareAndLookActivity::class.java)
            intent.putExtras(bundle)
            requireActivity().startActivity(intent, null)
        }
        // Opens ShareCodeActivity with the boolean extra "toolbar" set to true.
        findViewById<ImageButton>(R.id.myCode).setOnClickListener {
            val bundle = Bundle()
            bundle.putBoolean("toolbar", true)
            val intent = Intent(requireActivity(), ShareCodeActivity::class.java)
            intent.putExtras(bundle)
            requireActivity().startActivity(intent, null)
        }
        // flag true opens the signature dialog with a 30-character limit. The nickname button
        // below passes false, which gives a 10-character limit.
        findViewById<ImageButton>(R.id.editSign).setOnClickListener {
            editUserInfo(User.signature.toString(), true)
        }
        findViewById<ImageButton>(R.id.editNickname).setOnClickListener {
            editUserInfo(User.user_name.toString(), false)
        }
        // One launcher serves the avatar screen and both pay screens. A RESULT_OK return refetches
        // user information on a new thread after a 20 ms sleep, and any other result code does
        // nothing.
        val activityResultLaunch =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                if(it.resultCode== Activity.RESULT_OK){
                    thread {
                        Thread.sleep(20)
                        viewModel.getData("user/information", "", userInfoLiveData)
                    }
                }
            }
        // Opens UserIconActivity with a shared-element transition from headPic under the name
        // "userIcon". Its result goes through the launcher above.
        findViewById<CircleImageView>(R.id.headPic).setOnIntervalClickListener {
            val intent = Intent(
                requireContext(),
                UserIconActivity::class.java
            )
            activityResultLaunch.launch(
                intent,
                ActivityOptionsCompat.makeSceneTransitionAnimation(
                    requireActivity(), requireView().findViewById<CircleImageView>(
                        R.id.headPic
                    ), "userIcon"
                )
            )
        }
        // Opens the voice list screen through the fragment's startActivity, with no extras.
        findViewById<ConstraintLayout>(R.id.myVoice).setOnClickListener {
            startActivity(
                Intent(
                    requireActivity(),
                    RoundVeinListActivity::class.java
                )
            )
        }
        findViewById<ConstraintLayout>(R.id.myRecord).setOnClickListener {
            requireActivity().startActivity(
                Intent(
                    requireActivity(),
                    MyRecordActivity::class.java
                ), null
            )
        }
        // The left card sends type 11 with leftPayInfo, which is empty if the pay cover data never
        // had both pictures.
        findViewById<ImageView>(R.id.leftPayImage).setOnClickListener {
            val intent = Intent(
                requireContext(),
                PayActivity::class.java
            )
            val bundle = Bundle()
            bundle.putLong("type", 11)
            bundle.putString("info", leftPayInfo)
            intent.putExtras(bundle)
          activityResultLaunch.launch(intent)
        }
        // The right card sends type 12 with rightPayInfo. Like the left card, it uses the shared
        // launcher, so a successful payment refreshes the remaining times.
        findViewById<ImageView>(R.id.rightPayImage).setOnClickListener {
            val intent = Intent(
                requireContext(),
                PayActivity::class.java
            )
            val bundle = Bundle()
            bundle.putLong("type", 12)
            bundle.putString("info", rightPayInfo)
            intent.putExtras(bundle)
           activityResultLaunch.launch(intent)
        }
        findViewById<ConstraintLayout>(R.id.setting).setOnClickListener {
            requireActivity().startActivity(
                Intent(
                    requireActivity(),
                    SettingActivity::class.java
                ), null
            )
        }
        // Opens TimeListActivity only when timeList holds data, then calls
        // TimeListActivity.settingActivity with it. A blank timeList shows a toast and opens
        // nothing.
        findViewById<TextView>(R.id.packedTextTitle).setOnClickListener {
            if (timeList.isNotBlank()) {
                requireActivity().startActivity(
                    Intent(
                        requireActivity(), TimeListActivity::class.java
                    ), null
                )
                TimeListActivity.settingActivity(timeList)
            } else toast(requireActivity(), "未购买套餐")
        }
        // The local sync and encode queues, their counters and the saved session are reset only
        // after the server confirms logout. finishAfterTransition then closes the host activity so
        // the user cannot go back past LoginActivity.
        findViewById<MaterialButton>(R.id.logout).setOnClickListener {
            // Logout is a GET to baseUrl plus "logout" with an empty parameter map.
            val params = HashMap<String, String>()
            requestBackData(baseUrl + "logout", "get", requireContext(), params, success = {
                Constant.waitSysn.clear()
                Constant.waitEncode.clear()
                Constant.sysnFinish = 0
                Constant.encodeFinish = 0
                Constant.requestSession = ""
                SPUtil.put(requireContext(), "token", "")
                Toast.makeText(requireContext(), "退出成功", Toast.LENGTH_SHORT).show()
                val intent = Intent(requireContext(), LoginActivity::class.java)
                startActivity(intent)
                requireActivity().finishAfterTransition()
            }, error = {
                Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show()
            })
        }
        // On Android S and later it checks only BLUETOOTH_SCAN; below S it checks only
        // ACCESS_COARSE_LOCATION. If that check fails, both request helpers run and no screen
        // opens, so the user must tap again after granting.
        findViewById<ConstraintLayout>(R.id.myDevice).setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!scanPermission()) {
                    initPermission()
                    requestRecordPermission()
                } else {
                    startActivity(
                        Intent(
                            requireContext(), BlueToothConnectActivity::class.java
                        )
                    )
                }
            } else {
                if (!locationPermission()) {
                    initPermission()
                    requestRecordPermission()
                } else {
                    startActivity(
                        Intent(
                            requireContext(), BlueToothConnectActivity::class.java
                        )
                    )
                }

            }
        }
    }

    /**
     * 动态申请蓝牙权限 @ run time
     */
    private fun initPermission() {
        // On Android S and later it appends the three Bluetooth runtime permissions; earlier
        // versions get coarse and fine location. The entries are added to the shared
        // mPermissionList field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mPermissionList.add(Manifest.permission.BLUETOOTH_SCAN)
            mPermissionList.add(Manifest.permission.BLUETOOTH_ADVERTISE)
            mPermissionList.add(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            mPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION)
            mPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        // Sends every collected entry with request code 1001. The result goes to the host
        // activity.
        if (mPermissionList.size > 0) {
            ActivityCompat.requestPermissions(requireActivity(), mPermissionList.toTypedArray(), 1001)
        }
    }

    /**
     * 权限是否打开
     */
    private fun scanPermission() = ContextCompat.checkSelfPermission(
        requireContext(), Manifest.permission.BLUETOOTH_SCAN
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Each call builds and shows a new dialog, then swaps in the edit_userinfo layout through its
     * window. If the window is null, it returns after show with no content set.
     */
    fun editUserInfo(editUserContent: String, flag: Boolean) {
        builder = AlertDialog.Builder(requireContext()).create()
        builder?.show()
        if (builder!!.window == null) {
            return
        }
        // AlertDialog can set FLAG_ALT_FOCUSABLE_IM, which keeps the soft keyboard away from an
        // EditText placed in it afterwards. Clearing the flag lets the keyboard open for
        // update_content.
        builder!!.window!!.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        builder!!.window!!.setContentView(R.layout.edit_userinfo)
        val editText = builder!!.findViewById<EditText>(R.id.update_content)!!
        val btnSure = builder!!.findViewById<Button>(R.id.btn_sure)!!
        val alertTitle = builder!!.findViewById<TextView>(R.id.editTitle)!!
        editText.setText(editUserContent)
        // The defaults are the nickname title with a 10-character limit. flag true switches to the
        // signature title and a 30-character limit. The filter also truncates the prefilled text
        // if it is longer.
        var filters: Array<InputFilter> = arrayOf(LengthFilter(10))
        alertTitle.text = "修改用户名"
        if (flag) {
            alertTitle.text = "修改个性签名"
            filters = arrayOf(LengthFilter(30))
        }
        editText.filters = filters

        // The map is made once per dialog and gets only one key, because flag is fixed for that
        // dialog.
        val params = HashMap<String, String>()
        btnSure.setOnClickListener {
            // Only zero-length input is rejected; whitespace-only text still passes.
            if (editText.text.toString().length <= 0) {
                Toast.makeText(requireActivity(), " 输入值不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Line breaks are removed before sending, so "a\nb" becomes "ab". The length limit
            // still counts them while typing.
            val editContent = editText.text.toString().replace("\n", "").replace("\r", "")
            if (flag) {
                params["signature"] = editContent
            } else {
                params["name"] = editContent
            }
            // On success the dialog closes and user information is refetched, which rewrites User
            // and the views. On error a toast shows the message and the dialog stays open for
            // another try.
            requestBackData(baseUrl + "user/inforsave", "post", requireContext(), params, success = {
                Toast.makeText(requireContext(), "修改个人信息成功", Toast.LENGTH_SHORT).show()
                builder!!.dismiss()
                viewModel.getData("user/information", "", userInfoLiveData)
            }, error = {
                Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show()
            })
        }
    }

    /**
     * Checks only coarse location. Below S, the device click uses this as its sole gate.
     */
    private fun locationPermission() = ContextCompat.checkSelfPermission(
        requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * On Android P and earlier it asks for fine and coarse location with request code 1. On later
     * versions it adds background location and uses code 2. Nothing is requested when every
     * permission in that set is already granted.
     */
    private fun requestRecordPermission() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (ActivityCompat.checkSelfPermission(
                    requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION
                ) !== PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
                    requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION
                ) !== PackageManager.PERMISSION_GRANTED
            ) {
                val permissions = arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
                ActivityCompat.requestPermissions(
                    requireActivity(), permissions, 1
                )
            }
        } else {
            if (ActivityCompat.checkSelfPermission(
                    requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION
                ) !== PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
                    requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION
                ) !== PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
                    requireActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) !== PackageManager.PERMISSION_GRANTED
            ) {
                val permissions = arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                )
                ActivityCompat.requestPermissions(
                    requireActivity(), permissions, 2
                )
            }
        }
    }

    /**
     * Supplies fragment_mine_v2 as the layout whose views every lookup above expects.
     */
    override fun getViewId() = R.layout.fragment_mine_v2

    /**
     * Arguments are ignored; everything the screen shows comes from its own requests.
     */
    override fun onBundle(bundle: Bundle) = Unit
}
