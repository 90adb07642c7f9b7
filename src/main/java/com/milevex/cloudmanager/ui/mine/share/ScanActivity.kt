package com.milevex.cloudmanager.ui.mine.share

import android.os.Bundle
import android.view.Gravity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.android.origin.framework.network.getJSONFields
import com.android.origin.media.core.scan.Code
import com.android.origin.media.core.scan.Scan
import com.android.origin.media.widget.CameraView
import com.google.android.material.imageview.ShapeableImageView
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseActivity
import com.milevex.cloudmanager.utils.albumPermission
import com.milevex.cloudmanager.utils.getImageAbsolutePath
import com.milevex.cloudmanager.utils.switchTo
import com.milevex.cloudmanager.utils.toast
import com.milevex.cloudmanager.utils.ui.popupwindow.PopupWindowManage
import androidx.appcompat.widget.AppCompatTextView

/**
 * Reads QR codes either live from the camera or from a gallery image, and sends both into
 * successResult. Picking an image chains two launchers: a permission request whose grant opens the
 * content picker, whose Uri is turned into a path and analysed. successResult parses the text as
 * JSON; a matching "key" opens AffirmShareActivity with the user_id and closes this screen, while
 * any other key or unparsable text shows the failure popup.
 */
class ScanActivity : BaseActivity() {
    /**
     * lazy defers the camera view lookup to first use in onResume, since no content view exists at
     * construction.
     */
    val scanUtil by lazy {
        Scan(this, findViewById<CameraView>(R.id.cameraView)).apply {
            setScanResult {
                successResult(it)
            }
        }
    }

    override fun initListener() {
        // Activity result launchers must be registered before the activity reaches STARTED, so
        // initListener has to run during creation.
        val getContent = registerForActivityResult(ActivityResultContracts.GetContent(), ActivityResultCallback {
            if (it != null) {
                try {
                    // The first lambda handles an image with no readable code; the trailing one
                    // receives the decoded text as its second argument.
                    Code.analyzeImage(getImageAbsolutePath(this, it), {
                        toast(this, "未解析到二维码")
                    }) { _, result ->
                        successResult(result)
                    }
                } catch (e: Exception) {
                    // Failures such as path resolution are only logged, so the user gets no
                    // message.
                    e.printStackTrace()
                }
            }
        })

        val registerForActivityResult = registerForActivityResult(ActivityResultContracts.RequestPermission(), ActivityResultCallback<Boolean> {
            // On grant the picker is filtered to the image MIME types.
            if (it != false) {
                getContent.launch("image/*")
            } else {
                toast(this, "未授予权限")
            }
        })

        findViewById<AppCompatImageView>(R.id.backTrack).setOnClickListener {
            finishAfterTransition()
        }
        findViewById<ShapeableImageView>(R.id.codeView).setOnClickListener {
            // The toolbar flag is false, hiding the toolbar on the code screen.
            switchTo<ShareCodeActivity>(
                Bundle().apply { putBoolean("toolbar",false) })
        }
        findViewById<ShapeableImageView>(R.id.imageView).setOnClickListener {
            registerForActivityResult.launch(albumPermission)
        }
    }

    fun successResult(result: String?){
        try {
            if (result != null) {
                // A null result is ignored without any feedback; the text is parsed again below to
                // read user_id.
                when(JSONObject.parseObject(result).getString("key")){
                    "yundianzhang"->{
                        switchTo<AffirmShareActivity>(
                            Bundle().apply { putString("userId",JSONObject.parseObject(result).getJSONFields("user_id")) })
                        finishAfterTransition()
                    }
                    else->{
                        usePopupWindow()
                    }
                }
            }
        }catch (e: JSONException){
            // Text that is not a JSON object, such as a plain URL code, lands here and shows the
            // same popup as an unknown key.
            usePopupWindow()
        }
    }

    /**
     * 扫描失败提示弹窗
     */
    fun usePopupWindow(){
        // The popup is sized from dimension resources and shown centred over the camera view.
        PopupWindowManage(this,R.layout.popwindow_fail,R.dimen.dp_560,R.dimen.dp_664,false,false,true){  popupWindow->
            findViewById<AppCompatTextView>(R.id.dismiss).setOnClickListener {
                popupWindow.dismiss()
            }
        }.show(true,findViewById<CameraView>(R.id.cameraView),0,0, Gravity.CENTER)
    }


    override fun onResume() {
        super.onResume()
        // Camera is started on every resume and stopped in onPause, so it does not run while the
        // screen is in the background.
        scanUtil.startCamera()
    }

    override fun onPause() {
        super.onPause()
        scanUtil.stopCamera()
    }

    override fun getViewId(): Int = R.layout.activity_scan
    override fun onBundle(bundle: Bundle) {}
    override fun init(savedInstanceState: Bundle?) {
    }

    override fun observerUI() {
    }
}
