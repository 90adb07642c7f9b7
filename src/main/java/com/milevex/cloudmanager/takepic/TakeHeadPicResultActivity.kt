/*
 * Lets the user pick a gallery image, crops it to a 200-by-200 square through an external crop
 * activity, and uploads it as a Base64 JPEG to the user info endpoint. onCreate opens the picker.
 * onActivityResult checks the picked file and starts the crop, then on an OK crop decodes
 * cropImageUri and posts it. The upload callbacks set this activity's result and finish it.
 * cropImageUri is set by startCropImage and links the crop launch to its result.
 */
package com.milevex.cloudmanager.takepic

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.milevex.cloudmanager.utils.getImageAbsolutePath
import com.milevex.cloudmanager.http.data.baseUrl
import com.milevex.cloudmanager.utils.requestBackData

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

class TakeHeadPicResultActivity : AppCompatActivity() {

    private var iconUri: Uri? = null // 剪切前图片地址
    private var cropImageUri: Uri? = null // 剪切后图片地址

    /**
     * These request codes tell onActivityResult whether the picker (1) or the crop (2) answered.
     */
    val REQUEST_CODE_CHOOSE_IMAGE = 1
    val REQUEST_CODE_CROP_IMAGE = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ACTION_PICK on the external images collection returns the chosen item's URI as the
        // result intent's data.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, REQUEST_CODE_CHOOSE_IMAGE)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, intent)
        // A null result intent, which a cancelled picker usually returns, ends the activity; the
        // crop branch below also needs a non-null intent to run.
        if (intent==null) finish() else
        if (requestCode == REQUEST_CODE_CHOOSE_IMAGE) {
            when {
                intent.data!=null -> {
                    // The URI is resolved to a path only to check that the file exists and to read
                    // its name; the crop gets the original content URI.
                    val picPath = getImageAbsolutePath(this, intent.data)
                    val f = File(picPath)
                    if (f.exists()) {
                        // The suffix test only matches all-lowercase or all-uppercase forms, so a
                        // name ending in "Jpg" gets the toast and no crop.
                        if(f.name.endsWith("jpg")||f.name.endsWith("JPG")||
                            f.name.endsWith("jpeg")||f.name.endsWith("JPEG")||
                            f.name.endsWith("png")||f.name.endsWith("PNG")||
                            f.name.endsWith("gif")||f.name.endsWith("GIF")){
                            iconUri = intent.data
                            startCropImage(iconUri)
                        }else{
                            Toast.makeText(this, "请选择一张图片", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
        else if (requestCode == REQUEST_CODE_CROP_IMAGE) {
            if (resultCode == RESULT_OK) {
                try {
                    // This relies on cropImageUri set by startCropImage in this instance;
                    // exceptions from decoding, encoding or the request call go to the empty
                    // handler below.
                    val bitmap =
                        BitmapFactory.decodeStream(contentResolver.openInputStream(cropImageUri!!))

                    val baos = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                    val bytePhoto = baos.toByteArray()
                    val stringImage =
                        Base64.encodeToString(bytePhoto, Base64.DEFAULT) //base64码

                    val data: HashMap<String, String?> = HashMap()
                    data["portrait"] = stringImage
                    // On success the crop URI string is returned under "image" with the OK code.
                    // On failure RESULT_CANCELED is returned with the crop's result intent, and
                    // the received text is shown.
                    requestBackData(
                        baseUrl + "user/inforsave", "post", this, data,
                        {
                            val intentResult = Intent()
                            intentResult.putExtra("image", cropImageUri.toString())
                            setResult(resultCode, intentResult)
                            Log.e("TAG", "onActivityResult: ${cropImageUri}", )
                            finish()
                            Toast.makeText(this, "修改个人信息成功", Toast.LENGTH_SHORT).show()
                        },
                        {
                            setResult(RESULT_CANCELED, intent)
                            finish()
                            Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
                        }
                    )
                } catch (e: Exception) {
                }
            }
            // A cancelled crop ends here at once; an OK crop finishes from the upload callbacks.
            if (resultCode == RESULT_CANCELED) {
                setResult(resultCode, intent)
                finish()
            }
        }

    }

    // 剪切图片
    private fun startCropImage(uri: Uri?) {
        // These extras ask the crop activity for a 1:1 circular crop scaled to a 200x200 JPEG.
        val intent = Intent("com.android.camera.action.CROP")
        intent.setDataAndType(uri, "image/*")
        intent.putExtra("crop", "true") //进行修剪
        intent.putExtra("aspectX", 1)
        intent.putExtra("aspectY", 1)
        intent.putExtra("outputX", 200) //output X and Y是剪裁后的大小
        intent.putExtra("outputY", 200)

        intent.putExtra("circleCrop", true)
        intent.putExtra("scale", true)
        // The millisecond name gives each crop a fresh empty file for the cropper to write into.
        val photoFile = File(this.getExternalFilesDir(null), "/crop_image_" + System.currentTimeMillis() + ".jpg")
        try {
            if (photoFile.exists())
                photoFile.delete()
            photoFile.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // 若直接使用File会抛出异常   图片无法选中。需要文件提供者
        if (Build.VERSION.SDK_INT >= 24) {
            this.cropImageUri = FileProvider.getUriForFile(
                this,
                "com.milevex.cloudmanager.fileprovider",
                photoFile
            )
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, this.cropImageUri)
        } else {
            this.cropImageUri = Uri.fromFile(photoFile)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, this.cropImageUri)
        }
        val resInfoList =
            packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        // Each app that can handle the crop intent is granted read and write access to the output
        // URI, because the cropper is chosen at launch.
        for (resolveInfo in resInfoList) {
            val packageName = resolveInfo.activityInfo.packageName
            grantUriPermission(
                packageName,
                this.cropImageUri,
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
        val resolveActivity=intent.resolveActivity(packageManager)
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
        // Even though the bitmap may also come back in the result intent, the result branch reads
        // only the file at cropImageUri.
        intent.putExtra("return-data", true)
        // The crop starts only if some activity resolves the intent; otherwise nothing is
        // launched.
        if (resolveActivity!=null)
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE)
    }


}
