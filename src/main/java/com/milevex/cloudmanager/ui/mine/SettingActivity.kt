/*
 * Settings screen that shows a cache size by adding up the lengths of this user's recording files
 * that still exist on disk, and opens the password and privacy screens. The clear-cache action
 * works on the same recordList loaded in init, so it deletes exactly the files that were counted.
 * Deleting the account takes two confirmations, then posts "user_off". On success, observerUI
 * clears the session and the stored token and restarts the task at LoginActivity.
 */
package com.milevex.cloudmanager.ui.mine

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.origin.framework.network.dispose.response
import com.google.android.material.textview.MaterialTextView
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseActivity
import com.milevex.cloudmanager.ui.files.data.MyFileDB
import com.milevex.cloudmanager.ui.mine.privacyagreement.PrivacyAgreementShowActivity
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.user.blueconnect.Records
import com.milevex.cloudmanager.user.login.LoginActivity
import com.milevex.cloudmanager.user.updatepasswrod.UpdatePasswordActivity
import com.milevex.cloudmanager.utils.DataCleanManagerUtils
import com.milevex.cloudmanager.utils.SPUtil
import com.milevex.cloudmanager.utils.toast
import com.milevex.cloudmanager.utils.ui.popupwindow.PopupWindowCollection
import java.io.File

class SettingActivity : BaseActivity() {

    /**
     * Assigned in init; the clear-cache handler dereferences it with !!, so it relies on init
     * having run first.
     */
    var recordDB: MyFileDB? = null
    /**
     * Shared between the size total in init and the deletion loop in the clear-cache handler.
     */
    var recordList = ArrayList<Records>()

    override fun getViewId(): Int {
        return R.layout.activity_setting
    }

    override fun onBundle(bundle: Bundle) {}

    override fun init(savedInstanceState: Bundle?) {
        findViewById<AppCompatTextView>(R.id.toolbarTitle).text = getString(R.string.setting)
        // The database is opened for the current Constant.userId, so only that user's records are
        // read or updated.
        recordDB = MyFileDB(this, Constant.userId)
        recordList = recordDB!!.selectAllForStatus()
        // Paths that no longer exist add nothing. For example, files of 1024 and 2048 bytes plus
        // one missing path give 3072, which getFormatSize turns into text.
        var size: Long = 0
        for (i in recordList.indices) {
            val recordBean: Records = recordList[i]
            val path = recordBean.path
            val file = File(path)
            if (file.exists()) {
                size += file.length()
            }
        }
        findViewById<MaterialTextView>(R.id.cache).text = DataCleanManagerUtils.getFormatSize(size)
    }

    override fun initListener() {
        findViewById<ConstraintLayout>(R.id.editPassword).setOnClickListener {
            startActivity(Intent(this, UpdatePasswordActivity::class.java))
        }

        findViewById<ConstraintLayout>(R.id.privacyAgreement).setOnClickListener {
            startActivity(Intent(this, PrivacyAgreementShowActivity::class.java))
        }

        findViewById<ConstraintLayout>(R.id.clearCache).setOnClickListener {
            PopupWindowCollection.create().createAlertChooseWindow(this, findViewById<Toolbar>(R.id.toolbar), "是否清除缓存？") {
                findViewById<MaterialTextView>(R.id.cache).text = "正在清理中..."
                for (i in recordList.indices) {
                    val recordBean: Records = recordList[i]
                    val path = recordBean.path
                    val name = recordBean.name
                    val file = File(path)
                    if (file.exists()) {
                        file.delete()
                    }
                    // The .pcm and .opus siblings come from replacing every ".wav" in the path. If
                    // the path has no ".wav", the path is unchanged and points at the file already
                    // deleted, so the exists check skips it.
                    val pcmFile = File(path.replace(".wav", ".pcm"))
                    if (pcmFile.exists()) {
                        pcmFile.delete()
                    }

                    val opusFile = File(path.replace(".wav", ".opus"))
                    if (opusFile.exists()) {
                        opusFile.delete()
                    }

                    // Runs for every record, even when none of its files existed. The record is
                    // matched by name and given status 6.
                    recordDB!!.updateRecordStatus(name, 6)
                }
                // The label is set to a fixed value instead of being recomputed, and recordList is
                // not reloaded afterwards.
                findViewById<MaterialTextView>(R.id.cache).text = "0.0kb"
                toast(this@SettingActivity, "清理完成")
                dismiss()
            }
        }
        findViewById<ConstraintLayout>(R.id.logOut).setOnClickListener {
            PopupWindowCollection.create().createAlertChooseWindow(this, findViewById<Toolbar>(R.id.toolbar), "注销账号为不可逆操作，注销账号后系统将不再\n保留该账户下所有包括但不限于录音信息、个人\n设置及剩余分析时间等。如需注销账号，请先备\n份所有信息，避免资料丢失！") {
                // The first popup is dismissed before the second confirmation is created, so only
                // one alert is shown at a time.
                dismiss()
                // second confirmation before the account is deleted
                PopupWindowCollection.create().createAlertChooseWindow(this@SettingActivity, findViewById<Toolbar>(R.id.toolbar), "是否确定注销账号？") {
                    // The reply does not come back here. It arrives through viewModel.baseData,
                    // which observerUI handles.
                    viewModel.postData("user_off", hashMapOf("remark" to com.milevex.cloudmanager.Constant.remark))
                }
            }
        }
    }

    override fun observerUI() {
        // A failed request leaves the user on this screen with its message.
        viewModel.baseData.response(this, error = { toast(this, it.message.toString()) }) { model, msg ->
            toast(this, "账号已注销")
            // The session and the saved token are both emptied, so the next launch has no
            // credentials to reuse.
            Constant.requestSession = ""
            SPUtil.put(this, "token", "")
            val intent = Intent(this@SettingActivity, LoginActivity::class.java)
            // CLEAR_TASK together with NEW_TASK removes this screen and everything beneath it, so
            // Back cannot return to the deleted account.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

}
