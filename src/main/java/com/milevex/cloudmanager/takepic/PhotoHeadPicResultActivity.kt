/*
 * Takes a new profile photo with the camera, has an external crop activity cut it to a 200-by-200
 * square, and uploads it as a Base64 JPEG to the user info endpoint. onCreate launches the camera
 * to write into a new file. onActivityResult then starts the crop from iconUri into cropImageUri.
 * On an OK crop it posts the cropped file, and the upload callbacks set this activity's result and
 * finish it.
 */
package com.milevex.cloudmanager.takepic

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.provider.MediaStore
import android.util.Base64
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.milevex.cloudmanager.http.data.baseUrl
import com.milevex.cloudmanager.utils.requestBackData

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class PhotoHeadPicResultActivity : AppCompatActivity() {

    private var iconUri: Uri? = null // 剪切前图片地址
    private var cropImageUri: Uri? = null // 剪切后图片地址

    /**
     * These request codes tell onActivityResult which activity answered: 1 is the camera here, 2
     * is the crop.
     */
    val REQUEST_CODE_CHOOSE_IMAGE = 1
    val REQUEST_CODE_CROP_IMAGE = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()

        // 照片名字
        val date = Date(System.currentTimeMillis())
        // The pattern gives a 14-digit name at one-second resolution, so two captures in the same
        // second share a file.
        val simpleDateFormat = SimpleDateFormat("yyyyMMddHHmmss")
        val time = simpleDateFormat.format(date)
        val intentCamera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val photoFile = File(this.getExternalFilesDir(null), "${time}.JPEG")
        if (Build.VERSION.SDK_INT >= 24) {
            iconUri = FileProvider.getUriForFile(
                this,
                "com.milevex.cloudmanager.fileprovider",
                photoFile
            )
        } else {
            iconUri = Uri.fromFile(photoFile)
        }
        // The camera writes the full image to iconUri rather than returning it in the result
        // intent, so the crop step reads the field instead.
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, iconUri)
        startActivityForResult(intentCamera, REQUEST_CODE_CHOOSE_IMAGE)

    }

    override fun onDestroy() {
        super.onDestroy()

    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?
    ) {
        if (requestCode == REQUEST_CODE_CHOOSE_IMAGE) {
            // The crop input is the file the camera wrote to iconUri; a cancelled capture ends here.
            if (resultCode == RESULT_OK) startCropImage(iconUri) else finish()
        }
        else if (requestCode == REQUEST_CODE_CROP_IMAGE) {
            if (resultCode == RESULT_OK) {

                // This relies on startCropImage having set cropImageUri in this same instance.
                val bitmap = BitmapFactory.decodeStream(
                    contentResolver.openInputStream(this.cropImageUri!!)
                )

                if (bitmap != null) {

                    val baos = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                    val bytePhoto = baos.toByteArray()
                    val stringImage =
                        Base64.encodeToString(bytePhoto, Base64.DEFAULT) //base64码

                    val data: HashMap<String, String?> = HashMap()
                    data["portrait"] = stringImage
                    // The first callback returns the crop URI string under "image" with the OK
                    // code and closes. The second returns RESULT_CANCELED with the crop's result
                    // intent and shows the text it receives.
                    requestBackData(
                        baseUrl + "user/inforsave", "post", this, data,
                        {
                            val intentResult = Intent()
                            intentResult.putExtra("image", cropImageUri.toString())
                            setResult(resultCode, intentResult)
                            finish()
                            Toast.makeText(this, "修改个人信息成功", Toast.LENGTH_SHORT).show()
                        },
                        {
                            setResult(RESULT_CANCELED, intent)
                            finish()
                            Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
                        }
                    )
                }

            }

            // An OK result closes later from the upload callbacks; a cancelled crop closes here at
            // once.
            if (resultCode == RESULT_CANCELED) {
                setResult(resultCode, intent)
                finish()
            }
        }
        super.onActivityResult(requestCode, resultCode, intent)
    }

    // 剪切图片
    private fun startCropImage(uri: Uri?) {
        // These extras are the ones read by the common camera-app crop activity: 1:1 aspect,
        // 200x200 output, a circular outline and scaling.
        val intent = Intent("com.android.camera.action.CROP")
        intent.setDataAndType(uri, "image/*")
        intent.putExtra("crop", "true") //进行修剪
        intent.putExtra("aspectX", 1)
        intent.putExtra("aspectY", 1)
        intent.putExtra("outputX", 200) //output X and Y是剪裁后的大小
        intent.putExtra("outputY", 200)

        intent.putExtra("circleCrop", true)
        intent.putExtra("scale", true)
        // The millisecond timestamp gives each crop its own file, and any file with that name is
        // replaced by an empty one for the cropper to fill.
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
        // Every app able to handle the crop intent gets read and write access to the output URI,
        // because the cropper is only chosen at launch.
        for (resolveInfo in resInfoList) {
            val packageName = resolveInfo.activityInfo.packageName
            grantUriPermission(
                packageName,
                this.cropImageUri,
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
        intent.resolveActivity(packageManager)
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
        // With return-data false the cropper writes only to EXTRA_OUTPUT, which is why the result
        // branch decodes cropImageUri.
        intent.putExtra("return-data", false)
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE)
    }


}
