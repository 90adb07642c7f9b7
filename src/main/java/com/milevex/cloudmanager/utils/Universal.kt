/*
 * Collects app-wide helpers as top-level and extension functions: Activity navigation and window
 * transitions, toasts and snackbars, resolving a picked image Uri to a file path, dp/px
 * conversion, OkHttp requests, time and duration formatting, and recording-related UI and file
 * cleanup. The request helpers share Constant's global requestSession and refresh it from SPUtil's
 * "token" entry before every call. The async requestBackData with requestMethod goes further on
 * its expiry codes: it clears that token, disconnects BleModel's Bluetooth link and opens
 * LoginActivity. The top-level toast property holds the single reusable Toast, and the recording
 * helpers read Constant's connection flag, its top view and its three filename-to-path maps.
 */
package com.milevex.cloudmanager.utils

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.transition.Explode
import android.transition.Fade
import android.transition.Slide
import android.transition.TransitionSet
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityOptionsCompat

import com.alibaba.fastjson.JSONObject
import com.android.origin.framework.glide.GlideExtend
import com.google.android.material.snackbar.Snackbar
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.user.Constant.requestSession
import com.milevex.cloudmanager.user.Constant.sysnList
import com.milevex.cloudmanager.user.Constant.uploadedRecordList
import com.milevex.cloudmanager.user.Constant.uploadingList
import com.milevex.cloudmanager.user.blueconnect.BleModel
import com.milevex.cloudmanager.user.login.LoginActivity
import com.milevex.cloudmanager.utils.audio.Handy
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.Call

/**
 * 申明吐司对象
 */
var toast: Toast? = null


/**
 * 重载页面跳转（带bundle参数，支持添加动画）
 */
inline fun <reified T : Any> Activity.switchTo(
    bundle: Bundle? = null,
    isAnimation: Boolean = false,
    deleteAnimation: Boolean = false,
    isContainerAnimation: Boolean = false,
    view: View? = null,
    animalName: String? = null
) {
    val intent = Intent(this, T::class.java)
    if (bundle != null) intent.putExtras(bundle)
    // Shared-element animation wins over the plain scene transition. It needs isContainerAnimation
    // plus both view and animalName; otherwise isAnimation alone gives a scene transition without
    // shared views, and with neither, options stays null for a default start.
    val options: Bundle?
    options = if (isContainerAnimation && view != null && animalName != null) {
        ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, animalName).toBundle()
    } else if (isAnimation) {
        ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
    } else null
    startActivity(intent, options)
    // Runs after startActivity so that the zero resources replace the pending default transition
    // and the switch shows no animation.
    if (deleteAnimation)
        overridePendingTransition(0, 0)
}

/**
 * 重载页面跳转（带intent参数）
 */
inline fun <reified T : Any> Activity.switchTo(
    bundle: Bundle? = null,
    extendIntent: Intent.() -> Unit
) {
    // extendIntent runs first and putExtras merges the bundle afterwards, so a key set in both
    // ends with the bundle's value.
    val intent = Intent(this, T::class.java).apply { extendIntent() }
    if (bundle != null)
        intent.putExtras(bundle)
    startActivity(intent, null)
}

/**
 * 设置Activity的跳转（enter/exit）动画
 */
fun Activity.setAnimation(
    type: Animal = Animal.Slide,
    serve: AnimalServe = AnimalServe(),
    duration: Long = 500,
    extend: (TransitionSet.() -> Unit)? = null
) {
    // Any Animal value beyond the three listed falls back to Slide with the same duration.
    val transition = when (type) {
        Animal.Explode -> Explode().setDuration(duration)
        Animal.Slide -> Slide().setDuration(duration)
        Animal.Fade -> Fade().setDuration(duration)
        else -> Slide().setDuration(duration)
    }
    // One TransitionSet holds the chosen transition; extend may add more before it is assigned,
    // and every window slot selected by serve receives this same set. The window plays these when
    // the activity is launched with scene-transition options, as switchTo builds when isAnimation
    // or isContainerAnimation is set.
    val slide = TransitionSet()
        .addTransition(transition)
        .setOrdering(TransitionSet.ORDERING_TOGETHER)

    if (extend != null) extend(slide)

    if (serve.enter) window.enterTransition = slide

    if (serve.exit) window.exitTransition = slide

    if (serve.`return`) window.returnTransition = slide

    if (serve.reenter) window.reenterTransition = slide
}

/**
 * 唯一吐司（在已存在吐司的基础上对内容进行更变,而不是重新申请吐司对象）
 */
fun Activity.toastSole(text: String) {
    // Only the first call builds the Toast, with this Activity as context. Later calls cancel the
    // one showing and reuse it with the new text, so rapid messages replace each other instead of
    // queueing.
    if (toast == null)
        toast = Toast.makeText(this, text, Toast.LENGTH_LONG)
    else {
        toast?.cancel()
        toast?.setText(text)
    }
    toast?.show()
}


/**
 * 省去Build的toast
 */
fun Activity.toast(text: String) {
    val toast = Toast.makeText(this, null, Toast.LENGTH_LONG)
    // Texts of at most two characters get a tab on each side, so "OK" is shown as "\tOK\t"; longer
    // texts are shown unchanged.
    if (text.length <= 2) {
        toast.setText("\t$text\t")
    } else {
        toast.setText(text)
    }
    toast.show()
}

/**
 * Same padding rule as the Activity version, for callers that hold only a Context.
 */
fun Context.toast(text: String) {
    val toast = Toast.makeText(this, null, Toast.LENGTH_LONG)
    if (text.length <= 2) {
        toast.setText("\t$text\t")
    } else {
        toast.setText(text)
    }
    toast.show()
}

fun Activity.snack(text: String) {
    // The current layout must contain a view with id toolbar to anchor the Snackbar.
    Snackbar.make(findViewById<Toolbar>(R.id.toolbar), text, Snackbar.LENGTH_LONG).show()
}

/** What picking a picture from the album asks: from Android 13 storage permissions are never granted. */
val albumPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.WRITE_EXTERNAL_STORAGE

/**
 * 获取图片的真实路径
 */
fun getImageAbsolutePath(context: Context?, imageUri: Uri?): String? {
    // Returns null for a null context or Uri, and for any Uri shape that none of the branches
    // below recognise.
    if (context == null || imageUri == null)
        return null
    // 如果是Document类型的Uri,则通过Document id处理
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        && DocumentsContract.isDocumentUri(context, imageUri)
    ) {
        if (isExternalStorageDocument(imageUri)) {
            // 外部存储器
            val documentId = DocumentsContract.getDocumentId(imageUri)
            // The document id has the form "primary:relative/path", and the relative part is
            // appended to the shared storage's root.
            val ss = documentId.split(":")
            // Only the primary volume is mapped: "primary:DCIM/a.jpg" becomes the storage root
            // plus "/DCIM/a.jpg", while other volumes fall through to the null at the end.
            if ("primary".equals(ss[0], ignoreCase = true)) {
                return Environment.getExternalStorageDirectory().toString() + "/" + ss[1]
            }
        } else if (isDownloadsDocument(imageUri)) {
            // 下载器
            val documentId = DocumentsContract.getDocumentId(imageUri)
            // Newer platforms give "raw:" and the file's path, or "msf:" and its MediaStore row id.
            if (documentId.startsWith("raw:")) return documentId.substring(4)
            // An "msf:42" id looks up row 42 in the MediaStore files table, and any other id is
            // appended to the public downloads Uri. The text after the first colon, or the whole
            // id when it has none, must parse as a Long, or valueOf throws NumberFormatException.
            val contentUri = ContentUris.withAppendedId(
                if (documentId.startsWith("msf:")) MediaStore.Files.getContentUri("external")
                else Uri.parse("content://downloads/public_downloads"),
                java.lang.Long.valueOf(documentId.substringAfter(":"))
            )
            return getDataColumn(context, contentUri, null, null)
        } else if (isMediaDocument(imageUri)) {
            // 媒体流
            val documentId = DocumentsContract.getDocumentId(imageUri)
            // Media document ids look like "image:57": the prefix picks the MediaStore collection
            // and the number becomes the _id selection argument.
            val ss = documentId.split(":")
            val contentUri: Uri? = when (ss[0]) {
                "image" ->
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                "video" ->
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                "audio" ->
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                else -> null
            }
            return getDataColumn(context, contentUri, "_id=?", arrayOf(ss[1]))
        }
    } else {
        // For non-document Uris, content Uris are queried directly, except Google Photos ones,
        // whose last path segment is returned as is; file Uris yield their path.
        if ("content".equals(imageUri.scheme, ignoreCase = true)) {
            return if (isGooglePhotosUri(imageUri))
                imageUri.lastPathSegment
            else
                getDataColumn(context, imageUri, null, null)
        } else if ("file".equals(imageUri.scheme, ignoreCase = true))
            return imageUri.path
    }
    return null
}

/**
 * Queries only the _data column and returns the first row's value, or null when the cursor is null
 * or empty. The finally block closes the cursor on every path, including a thrown exception.
 */
fun getDataColumn(
    context: Context,
    uri: Uri?,
    selection: String?,
    selectionArgs: Array<String>?
): String? {
    val column = "_data"
    val projection = arrayOf(column)
    var cursor: Cursor? = null
    try {
        cursor = context.contentResolver.query(uri!!, projection, selection, selectionArgs, null)
        if (cursor != null && cursor.moveToFirst()) {
            val column_index = cursor!!.getColumnIndexOrThrow(column)
            return cursor!!.getString(column_index)
        }
    } finally {
        cursor?.close()
    }
    return null
}

fun isExternalStorageDocument(uri: Uri): Boolean =
    "com.android.externalstorage.documents" == uri.authority

fun isDownloadsDocument(uri: Uri): Boolean =
    "com.android.providers.downloads.documents" == uri.authority

fun isMediaDocument(uri: Uri): Boolean =
    "com.android.providers.media.documents" == uri.authority

fun isGooglePhotosUri(uri: Uri): Boolean =
    "com.google.android.apps.photos.content" == uri.authority

/**
 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
 */
fun dip2px(context: Context, dpValue: Float): Int {
    // Adding 0.5 before truncation rounds positive values to the nearest pixel: at density 2.75,
    // 10 dp is 27.5 + 0.5, truncated to 28 px.
    val scale = context.resources.displayMetrics.density
    return (dpValue * scale + 0.5f).toInt()
}

/**
 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
 */
fun px2dip(context: Context, pxValue: Float): Int {
    // Inverse of dip2px with the same rounding: 28 px at density 2.75 is about 10.18 + 0.5,
    // truncated to 10 dp.
    val scale = context.resources.displayMetrics.density
    return (pxValue / scale + 0.5f).toInt()
}

/**
 * 封装okhttp
 */
fun requestBackData(
    requestUrl: String,
    requestMethod: String = "post",
    context: Context,
    paramsMap: Map<String, String?>? = HashMap(),
    success: (String) -> Unit,
    error: (String) -> Unit
) {
    // The saved token is reread before every request and stored in the shared requestSession. It
    // is then sent both as the token header and as the Cookie header.
    requestSession = SPUtil.get(context, "token", "").toString()
    // Only the exact lowercase "get" makes a GET; any other value, including "GET", sends a POST.
    if ("get" == requestMethod) {
        OkHttpUtils
            .get()
            .params(paramsMap)
            .url(requestUrl)
            .addHeader("token", requestSession)
            .addHeader("Cookie", requestSession)
            .addHeader("Content-Type", "application/x-www-form-urlencoded")
            .build()
            .execute(object : StringCallback() {
                override fun onResponse(jsonObject: String?, i: Int) {
                    try {
                        // A body that is not JSON, or a nonzero errcode with no message, throws
                        // here or at the message line. Either case ends in the generic error text
                        // from the catch.
                        val resObj = JSONObject.parseObject(jsonObject)
                        val errcode = resObj.getInteger("errcode")
                        // 3022 and 419 both run the logout path: drop the Bluetooth link if
                        // connected, clear the token in memory and in storage, and open
                        // LoginActivity. NEW_TASK lets a non-Activity context start it, and
                        // CLEAR_TASK removes the existing back stack before error is called.
                        if (errcode == 3022 || errcode == 419) {
                            if (Constant.isConnect) {
                                Constant.isConnect = false
                                BleModel.bleToothUtil!!.disconnect()
                            }
                            // token为空
                            requestSession = ""
                            SPUtil.put(context, "token", "")
                            val intent = Intent(context, LoginActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            context!!.startActivity(intent)
                            error("登录过期,请重新登录")
                        } else if (errcode == 0) {
                            // success receives the raw body string, so the caller parses its own
                            // fields.
                            success(jsonObject!!)
                        } else {
                            val message: String = resObj.getString("message")
                            error(message)
                        }
                    } catch (e: Exception) {
                        error("系统开小差了,请稍后再试")
                    }
                }
                override fun onError(call: Call?, exc: Exception?, i: Int) {
                    // Transport errors are matched on text: any exception whose string contains
                    // "419" takes the same logout path, and everything else gets the generic
                    // message.
                    if (exc.toString().contains("419")) {
                        if (Constant.isConnect) {
                            Constant.isConnect = false
                            BleModel.bleToothUtil!!.disconnect()
                        }
                        // token为空
                        requestSession = ""
                        SPUtil.put(context, "token", "")
                        val intent = Intent(context, LoginActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        context!!.startActivity(intent)
                        error("登录过期,请重新登录")
                    } else {
                        error("系统开小差了,请稍后再试")
                    }
                }
            })
    } else {
        // The POST branch's callbacks repeat the GET branch's handling exactly, so a change to one
        // has to be mirrored in the other.
        OkHttpUtils
            .post()
            .params(paramsMap)
            .url(requestUrl)
            .addHeader("token", requestSession)
            .addHeader("Cookie", requestSession)
            .addHeader("Content-Type", "application/x-www-form-urlencoded")
            .build()
            .execute(object : StringCallback() {
                override fun onResponse(jsonObject: String?, i: Int) {
                    try {
                        val resObj = JSONObject.parseObject(jsonObject)
                        val errcode = resObj.getInteger("errcode")
                        if (errcode == 3022 || errcode == 419) {
                            if (Constant.isConnect) {
                                Constant.isConnect = false
                                BleModel.bleToothUtil!!.disconnect()
                            }
                            // token为空
                            requestSession = ""
                            SPUtil.put(context, "token", "")
                            val intent = Intent(context, LoginActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            context!!.startActivity(intent)
                            error("登录过期,请重新登录")
                        } else if (errcode == 0) {
                            success(jsonObject!!)
                        } else {
                            val message: String = resObj.getString("message")
                            error(message)
                        }
                    } catch (e: Exception) {
                        error("系统开小差了,请稍后再试")
                    }
                }
                override fun onError(call: Call?, exc: Exception?, i: Int) {
                    if (exc.toString().contains("419")) {
                        if (Constant.isConnect) {
                            Constant.isConnect = false
                            BleModel.bleToothUtil!!.disconnect()
                        }
                        // token为空
                        requestSession = ""
                        SPUtil.put(context, "token", "")
                        val intent = Intent(context, LoginActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        context!!.startActivity(intent)
                        error("登录过期,请重新登录")
                    } else {
                        error("系统开小差了,请稍后再试")
                    }
                }
            })
    }
}

/**
 * okhttp同步Post请求
 */
@Throws(IOException::class)
fun requestPostMethod(
    url: String,
    context: Context,
    paramsMap: MutableMap<String, String> = HashMap()
): String {
    // Blocks the calling thread until the response arrives, so it has to run off the main thread.
    // A non-2xx status returns an empty string, and network failures surface as IOException.
    requestSession = SPUtil.get(context, "token", "").toString()
    val response = OkHttpUtils
        .post()
        .url(url)
        .addHeader("token", requestSession)
        .addHeader("Cookie", requestSession)
        .addHeader("Content-Type", "application/x-www-form-urlencoded")
        .params(paramsMap)
        .build()
        .execute()
    if (response.isSuccessful) {
        return response.body!!.string()
    }
    return ""
}

/**
 * okhttp同步Get请求
 */
@Throws(IOException::class)
fun requestGetMethod(
    url: String,
    context: Context,
    paramsMap: MutableMap<String, String> = HashMap()
): String {
    // Same contract as requestPostMethod, with the parameters sent in a GET.
    requestSession = SPUtil.get(context, "token", "").toString()
    val response = OkHttpUtils
        .get()
        .url(url)
        .addHeader("token", requestSession)
        .addHeader("Cookie", requestSession)
        .addHeader("Content-Type", "application/x-www-form-urlencoded")
        .params(paramsMap)
        .build()
        .execute()
    if (response.isSuccessful) {
        return response.body!!.string()
    }
    return ""
}

/**
 * okhttp异步Post请求（参数默认没有）
 */
fun requestBackData(
    requestUrl: String,
    context: Context,
    paramsMap: MutableMap<String, String> = HashMap(),
    success: (String) -> Unit,
    error: (String) -> Unit
) {
    // Unlike the overload with requestMethod, this one always posts and checks no errcode. Every
    // response body goes to success, and every failure calls error with an empty string.
    requestSession = SPUtil.get(context, "token", "").toString()
    OkHttpUtils.post().params(paramsMap).url(requestUrl)
        .addHeader("token", requestSession)
        .addHeader("Cookie", requestSession)
        .addHeader("Content-Type", "application/x-www-form-urlencoded")
        .build().execute(object : StringCallback() {
            override fun onError(call: Call?, e: java.lang.Exception?, i: Int) {
                error("")
            }
            override fun onResponse(jsonObject: String?, i: Int) {
                success(jsonObject!!)
            }
        })
}

/**
 * 获取JSONObject中指定字段的值，失败时返回null
 */
fun returnRes(data: JSONObject, str: String): String? {
    // Any exception raised by the lookup yields null instead of propagating.
    return try {
        data.getString(str).toString()
    } catch (e: Exception) {
        null
    }
}

/**
 * 下载网络图片
 */
fun getHttpBitmap(url: String): Bitmap? {
    var url1: URL? = null
    var bitmap: Bitmap? = null
    try {
        url1 = URL(url)
    } catch (e: MalformedURLException) {
        e.printStackTrace()
    }
    try {
        val conn = url1!!.openConnection() as HttpURLConnection
        // A timeout of 0 lets the connect wait with no limit, and the caller's thread stays
        // blocked for the whole download.
        conn.connectTimeout = 0
        conn.doInput = true
        conn.connect()
        val `is` = conn.inputStream
        // decodeStream returns null when the bytes are not a decodable image, and a caught
        // IOException also leaves the result null.
        bitmap = BitmapFactory.decodeStream(`is`)
        `is`.close()
    } catch (e: IOException) {
        e.printStackTrace()
    }

    return bitmap
}

/**
 * 切换任务线程
 */
fun threadSwitch(context: CoroutineContext, changeThread: suspend () -> Unit) {
    // GlobalScope ties the coroutine to no lifecycle, so it keeps running after the caller is
    // gone, and no Job is returned to cancel it.
    GlobalScope.launch(context) {
        changeThread()
    }
}

/**
 * 不再适用
 */
@Deprecated(message = "不再适用,请直接使用load()",replaceWith = ReplaceWith("load(url)","com.android.origin.framework.glide.GlideExtend.Companion.load"))
fun ImageView.setHTTPImage(url: String){
    // Delegates to GlideExtend.load, which the deprecation note names as the replacement.
    GlideExtend.load(this,url)
}

/**
 * timeStamp is read as epoch milliseconds and formatted in the default time zone and locale. A
 * non-numeric timestamp or an invalid pattern returns an empty string.
 */
fun getDateTime(timeStamp: String, format: String): String {
    return try {
        SimpleDateFormat(format).format(Date(timeStamp.toLong()))
    } catch (e: Exception) {
        ""
    }
}

/**
 * Returns whether the top activity of the most recent task has a class name containing "Launcher",
 * and false when no task is reported.
 */
fun isAppRunning(context: Context): Boolean {
    val mActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val mList = mActivityManager.getRunningTasks(1)
    if (mList.isEmpty())
        return false
    Log.e("TAG", "isAppRunning: ${mList[0].topActivity?.className}")
    return mList[0].topActivity?.className!!.contains("Launcher")

}



/**
 * Under an hour, only minutes and seconds are printed: 125 gives "2分钟5秒". For 3725, minuteTemp is
 * 62, hour 1, minute 2 and second 3725 - 3600 - 120 = 5, giving "1小时2分钟5秒". Zero or negative input
 * gives the all-zero text, and from 360000 seconds on the result is capped.
 */
fun secToTime(time: Int): String {
    var timeStr: String
    var hour: Int
    var minute: Int
    var second: Int
    if (time <= 0) {
        return "0小时0分钟0秒"
    } else {
        val minuteTemp = time / 60
        if (minuteTemp < 60) {
            second = time % 60
            timeStr = unitFormat(minuteTemp) + "分钟" + unitFormat(second) + "秒"
        } else {
            hour = minuteTemp / 60
            if (hour > 99)
                return "99小时59分钟59秒"
            minute = minuteTemp % 60
            second = time - hour * 3600 - minute * 60
            timeStr = unitFormat(hour) + "小时" + unitFormat(minute) + "分钟" + unitFormat(second) + "秒"
        }
    }
    return timeStr
}

/**
 * Returns the number as plain decimal text with no padding, so 5 gives "5" and 12 gives "12".
 */
fun unitFormat(i: Int): String {
    var retStr = ""
    if (i in 0..9)
        retStr = "" + i
    else
        retStr = "" + i
    return retStr
}

/**
 * Expects "h:m:s" with at least three numeric parts: "01:02:03" gives 3600 + 120 + 3 = 3723. Fewer
 * parts throw IndexOutOfBoundsException, and non-numbers throw NumberFormatException.
 */
fun timeToSec(timeFormat: String): Int {
    val timeArray = timeFormat.split(":")
    return timeArray[0].toInt() * 3600 + timeArray[1].toInt() * 60 + timeArray[2].toInt()
}

/**
 * In a list kept ascending, returns the index of the last entry not after sec. An exact match
 * returns its index; otherwise sec is inserted, the list is sorted and the index before it is
 * returned. [0, 5, 10] with sec 7 becomes [0, 5, 7, 10] and gives 1. A sec before the first entry
 * gives -1, and the inserted value stays in the caller's list.
 */
fun getCurrentPlayPosition(
    sec: Int,
    timeList: ArrayList<Int>
): Int {
    val posCurrentPlay: Int
    val indexCenter: Int
    if (timeList.contains(sec)) {
        indexCenter = timeList.indexOf(sec)
        posCurrentPlay = indexCenter
    } else {
        timeList.add(sec)
        Collections.sort(timeList)
        indexCenter = timeList.indexOf(sec)
        posCurrentPlay = indexCenter - 1
    }
    return posCurrentPlay
}

fun getVerCode(context: Context): Long {
    /*获取APP verCode */
    var verCode = -1L
    try {
        val packageName = context.packageName
        // From Android P the full long version code is read; earlier releases widen the int
        // versionCode. -1 is returned when the package lookup fails.
        verCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            context.applicationContext.packageManager.getPackageInfo(
                packageName!!,
                0
            ).longVersionCode
        }else{
            context.applicationContext.packageManager.getPackageInfo(packageName!!, 0).versionCode.toLong()
        }
    } catch (e: PackageManager.NameNotFoundException) {
    }
    return verCode
}

fun getDuration(audioPath: String): Int{
    var time = 0
    // Makes up to three attempts: an exception retries with a new Handy, the first success ends
    // the loop, and three failures leave 0. The value is multiplied by 0.001 and truncated, so
    // 65400 becomes 65, and a null duration gives 0.
    for (i in 0..2){
        try {
            val handy = Handy()
            val duration = handy.getDuration(audioPath)
            time = if (duration != null) {
                (duration * 0.001).toInt()
            }else{
                0
            }
            //释放资源
            handy.release()
            break
        }catch (e: Exception){
            continue
        }
    }
    return time
}

/**
 * Acts only while Constant.isConnect is set. The button's current text picks the command, then the
 * top view is shown with the file name and recording time, and its button text is swapped so the
 * next press does the opposite. Any other text changes nothing; when not connected, the top view
 * is hidden.
 */
fun showTopView(btnView: Button){
    if (Constant.isConnect){
        if (btnView.text.toString() == "暂停录音"){
            BleModel.bleToothUtil!!.send("APP+PAU")
            Constant.topView.visibility = View.VISIBLE
            Constant.topView.findViewById<TextView>(R.id.fileName).text = Constant.blueFileName
            Constant.topView.findViewById<TextView>(R.id.runBoolean).text = "暂停中..."
            Constant.topView.findViewById<TextView>(R.id.fileTime).text = Constant.recordTime
            Constant.topView.findViewById<Button>(R.id.btnView).text = "继续录音"
        }else if (btnView.text.toString() == "继续录音"){
            BleModel.bleToothUtil!!.send("APP+RES")
            Constant.topView.visibility = View.VISIBLE
            Constant.topView.findViewById<TextView>(R.id.fileName).text = Constant.blueFileName
            Constant.topView.findViewById<TextView>(R.id.runBoolean).text = "录音中..."
            Constant.topView.findViewById<TextView>(R.id.fileTime).text = Constant.recordTime
            Constant.topView.findViewById<Button>(R.id.btnView).text = "暂停录音"
        }
    }else{
        Constant.topView.visibility = View.GONE
    }
}

// 删除录音文件
fun clearRecordFile(filename: String){
    // Each of the three maps is checked on its own, so a name present in several has every mapped
    // path deleted. The entries themselves stay in the maps.
    if (uploadedRecordList.containsKey(filename)){
        val filePath: String? = uploadedRecordList[filename]
        val f = File(filePath)
        if (f.exists()){
            f.delete()
        }
        // The companion file is the path with every ".wav" replaced by ".opus", so /x/a.wav
        // becomes /x/a.opus. A path without ".wav" maps to itself.
        val opusPath = filePath!!.replace(".wav", ".opus")
        val opusFile = File(opusPath)
        if (opusFile.exists()){
            opusFile.delete()
        }
    }
    if (sysnList.containsKey(filename)){
        val filePath: String? = sysnList[filename]
        val f = File(filePath)
        if (f.exists()){
            f.delete()
        }
        val opusPath = filePath!!.replace(".wav", ".opus")
        val opusFile = File(opusPath)
        if (opusFile.exists()){
            opusFile.delete()
        }
    }
    if (uploadingList.containsKey(filename)){
        val filePath: String? = uploadingList[filename]
        val f = File(filePath)
        if (f.exists()){
            f.delete()
        }
        val opusPath = filePath!!.replace(".wav", ".opus")
        val opusFile = File(opusPath)
        if (opusFile.exists()){
            opusFile.delete()
        }
    }
}
