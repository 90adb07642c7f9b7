/*
 * Each menu entry closes the popup, then requestBackData posts record_id and calls back with the
 * answer text, whose data.url goes either to a text share or to a download. The download runs on a
 * new thread and posts its progress and its final outcome to the UI thread. There, whether the
 * dialog is still showing decides between sharing the file, reporting a failure and doing nothing.
 */
package com.milevex.cloudmanager.ui.files

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.FileProvider
import com.alibaba.fastjson.JSONObject
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.http.data.baseUrl
import com.milevex.cloudmanager.http.recordShareFileDocOrTxt
import com.milevex.cloudmanager.http.shareRecordFile
import com.milevex.cloudmanager.http.shareRecordLink
import com.milevex.cloudmanager.utils.requestBackData
import com.milevex.cloudmanager.utils.toast
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/**
 * The share menu of one record (record_id), shown under the share button of RecordShowActivity.
 * Each entry asks the server for what to share (data.url): the link is shared as text, the audio
 * file and the transcript (doc/txt) are downloaded with a progress dialog and shared as a file.
 * title names the shared text or file.
 */
class DevicePopWindow(
    private val activity: Activity,
    context: Context,
    private val title: String,
    private val recordId: String
) : PopupWindow(context) {

    init {
        contentView = LayoutInflater.from(context).inflate(R.layout.popwindow_share_record, null)
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = true
        isOutsideTouchable = true
        // ColorDrawable(0) is fully transparent, so only the layout's own background shows.
        setBackgroundDrawable(ColorDrawable(0))
        contentView.findViewById<TextView>(R.id.shareLink).setOnClickListener {
            // Dismissed first so the menu is gone while the request and any download run.
            dismiss()
            requestShareUrl(shareRecordLink) { url -> shareText(url) }
        }
        contentView.findViewById<TextView>(R.id.shareFile).setOnClickListener {
            dismiss()
            requestShareUrl(shareRecordFile) { url -> downloadAndShare(url) }
        }
        contentView.findViewById<TextView>(R.id.shareText).setOnClickListener {
            dismiss()
            requestShareUrl(recordShareFileDocOrTxt) { url -> downloadAndShare(url) }
        }
    }

    /** POSTs record_id to path and hands on data.url. */
    private fun requestShareUrl(path: String, onUrl: (String) -> Unit) {
        val map = HashMap<String, String>()
        map["record_id"] = recordId
        requestBackData(baseUrl + path, "post", activity, map, {
            // A missing data object or url reads as null and, like an empty url, ends in the
            // failure toast rather than a share.
            val url = JSONObject.parseObject(it).getJSONObject("data")?.getString("url")
            if (url.isNullOrEmpty()) {
                activity.toast("分享失败")
            } else {
                onUrl(url)
            }
        }, {
            activity.toast(it)
        })
    }

    private fun shareText(url: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, title)
        intent.putExtra(Intent.EXTRA_TEXT, "$title $url")
        activity.startActivity(Intent.createChooser(intent, "分享到"))
    }

    /**
     * Downloads url into the cache (share/<title>.<extension of url>) while the dialog shows the
     * percentage, then shares the file. Cancelling the dialog stops the download.
     */
    private fun downloadAndShare(url: String) {
        // The extension comes from the last path segment with the query cut off: a url ending in
        // /a/rec.mp3?t=1 gives mp3, while a segment without a dot gives an empty extension and a
        // file named by title alone.
        val extension = url.substringBefore("?").substringAfterLast("/").substringAfterLast(".", "")
        val dir = File(activity.cacheDir, "share")
        // mkdirs does nothing when the folder exists; a file already there under the same name is
        // overwritten by the download.
        dir.mkdirs()
        val file = File(dir, if (extension.isEmpty()) title else "$title.$extension")
        val dialog = DownloadRecordDialog(activity, R.style.MyDialog)
        dialog.show()
        dialog.setProcess(0f)
        Thread {
            var done = false
            try {
                OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                    val body = response.body
                    if (response.isSuccessful && body != null) {
                        // contentLength is -1 when the server sends no length; then no percentage
                        // is posted and the dialog stays at 0 until it jumps to 100 at the end.
                        val total = body.contentLength()
                        var read = 0L
                        body.byteStream().use { input ->
                            file.outputStream().use { output ->
                                val buffer = ByteArray(8192)
                                var n = input.read(buffer)
                                // Checking isShowing before each write lets a cancelled dialog
                                // stop the download between reads.
                                while (n >= 0 && dialog.isShowing) {
                                    output.write(buffer, 0, n)
                                    read += n
                                    if (total > 0) {
                                        // For example, 4096 of 16384 bytes read gives 25.0.
                                        val percent = read * 100f / total
                                        activity.runOnUiThread { dialog.setProcess(percent) }
                                    }
                                    n = input.read(buffer)
                                }
                                // True only when the stream reached its end, where read returns
                                // -1; a cancel leaves n at the last chunk size, so done stays
                                // false.
                                done = n < 0
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any network or file failure leaves done false, which the UI step below turns
                // into the failure toast if the dialog still shows.
                e.printStackTrace()
            }
            activity.runOnUiThread {
                // A dialog no longer showing was cancelled by the user: nothing more to do.
                if (dialog.isShowing && done) {
                    dialog.setProcess(100f)
                    dialog.dismiss()
                    shareFile(file)
                } else if (dialog.isShowing) {
                    dialog.dismiss()
                    activity.toast("下载失败")
                }
            }
        }.start()
    }

    private fun shareFile(file: File) {
        // The authority must match a FileProvider declared in the manifest whose paths cover the
        // cache's share folder, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, "com.milevex.cloudmanager.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_SUBJECT, title)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        // Lets the chosen app read the file through the uri without any access of its own to this
        // app's storage.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(intent, "分享到"))
    }
}
