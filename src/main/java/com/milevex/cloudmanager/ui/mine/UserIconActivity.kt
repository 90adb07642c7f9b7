/*
 * Lets the user view their current portrait and replace it, either by taking a photo or by picking
 * one from the album. Tapping changeUserIcon dims the activity window and opens a bottom popup.
 * Each popup button checks its runtime permission first. If the permission is granted, the button
 * restores the window and starts a capture or album activity with request code 1; otherwise it
 * requests the permissions. When that activity returns RESULT_OK with an "image" URI extra, the
 * new picture is shown in userIcon and this activity reports RESULT_OK to its own caller.
 */
package com.milevex.cloudmanager.ui.mine

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.android.origin.framework.glide.GlideExtend
import com.google.android.material.button.MaterialButton
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseActivity
import com.milevex.cloudmanager.takepic.PhotoHeadPicResultActivity
import com.milevex.cloudmanager.takepic.TakeHeadPicResultActivity
import com.milevex.cloudmanager.user.data.User
import com.milevex.cloudmanager.utils.albumPermission

class UserIconActivity : BaseActivity() {

    override fun init(savedInstanceState: Bundle?) {}

    override fun getViewId(): Int = R.layout.activity_user_icon

    override fun onBundle(bundle: Bundle) {}

    override fun initListener() {
        findViewById<MaterialButton>(R.id.changeUserIcon).setOnClickListener {
            showPopWindow()
        }

    }

    /**
     * Loads User.portrait, converted to a string, into the userIcon view through GlideExtend.
     */
    override fun observerUI() {
        findViewById<AppCompatTextView>(R.id.toolbarTitle).text = "头像"
        GlideExtend.load(findViewById<ImageView>(R.id.userIcon), User.portrait.toString())

    }

    /**
     * 对图片进行读写权限判断
     */
    private fun writePermission(): Boolean =
        ContextCompat.checkSelfPermission(
            this,
            albumPermission
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * 对拍照进行权限判断
     */
    private fun voicePermission(): Boolean =
        ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Only resultCode is checked, not requestCode, since both popup paths launch with 1. The
     * "image" extra is parsed as a URI and shown, and setResult runs even when the returned intent
     * carries no extras.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (resultCode == Activity.RESULT_OK) {
            data?.extras?.run {
                GlideExtend.load(findViewById<ImageView>(R.id.userIcon), Uri.parse(getString("image")!!))
            }
            setResult(Activity.RESULT_OK)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * 展示popwindow
     */
    fun showPopWindow() {
        // Dims the whole activity window to half opacity while the popup is up. The same
        // attributes object is set back to alpha 1 in the dismiss listener and before each button
        // dismisses the popup.
        val attributes = window.attributes
        attributes.alpha = 0.5f
        window.attributes = attributes
        val contentView = LayoutInflater.from(this)
            .inflate(R.layout.headpic_navagation_sheet, null)
        val bottomSheetPop = PopupWindow(this)
        bottomSheetPop.width = ViewGroup.LayoutParams.MATCH_PARENT
        bottomSheetPop.height = ViewGroup.LayoutParams.WRAP_CONTENT
        bottomSheetPop.contentView = contentView
        // The transparent background drawable, together with isOutsideTouchable and isFocusable,
        // lets a tap outside the sheet dismiss it.
        bottomSheetPop.setBackgroundDrawable(ColorDrawable(0x00000000))
        bottomSheetPop.isOutsideTouchable = true
        bottomSheetPop.isFocusable = true
        bottomSheetPop.isTouchable = true
        // Anchored to the decor view with Gravity.BOTTOM and zero offsets, so the full-width sheet
        // sits along the bottom edge.
        bottomSheetPop.showAtLocation(window.decorView, Gravity.BOTTOM, 0, 0)
        // Runs however the popup closes, so opacity returns to 1 even when the user taps outside
        // rather than on a button.
        bottomSheetPop.setOnDismissListener {
            attributes.alpha = 1f
            window.attributes = attributes
            bottomSheetPop.dismiss()
        }
        val photo = contentView.findViewById(R.id.photo) as Button
        val photoLoad = contentView.findViewById(R.id.photoAlbum) as Button
        val cancelBtn = contentView.findViewById(R.id.cancelBtn) as Button
        photo.setOnClickListener {
            if (voicePermission()) {//拍照功能  先进行权限判断
                attributes.alpha = 1f
                window.attributes = attributes
                bottomSheetPop.dismiss()
                // The popup is dismissed before launching, and the picture that comes back is
                // handled in onActivityResult.
                startActivityForResult(
                    Intent(this, PhotoHeadPicResultActivity::class.java),
                    1
                )
            } else {
                // The toast appears whenever the system reports that no rationale is needed, which
                // covers a permanent refusal where the permission can only be enabled in settings.
                if (!this.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    Toast.makeText(this, "请您去设置里开启读写相机权限", Toast.LENGTH_SHORT).show()
                }
                // Asks for camera and storage together under request code 1. The popup stays open,
                // so the button can be tapped again once the permissions are granted.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), 1
                )
            }
        }
        photoLoad.setOnClickListener {
            // Picking from the album only needs albumPermission to be granted.
            if (writePermission()) {//从相册获取上传照片 先进行权限判断
                attributes.alpha = 1f
                window.attributes = attributes
                bottomSheetPop.dismiss()
                startActivityForResult(
                    Intent(this, TakeHeadPicResultActivity::class.java),
                    1
                )
            } else {
                // Same rationale check as the photo path, but applied to albumPermission.
                if (!this.shouldShowRequestPermissionRationale(albumPermission)) {
                    Toast.makeText(this, "请您去设置里开启读写权限", Toast.LENGTH_SHORT).show()
                }
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        albumPermission,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ), 1
                )
            }
        }
        cancelBtn.setOnClickListener {//点击取消按钮
            attributes.alpha = 1f
            window.attributes = attributes
            bottomSheetPop.dismiss()
        }
    }
}
