/*
 * A Robolectric test of replacing the avatar four ways: by camera, by album file, and by two
 * document providers. Each way passes through one picking screen, a crop intent and the profile.
 * The change helper runs one round: it opens the icon screen's choice, builds the started picker
 * activity, feeds it the camera or gallery result, writes the crop output and hands each result
 * back by hand. Every round uses a different crop size, and the round passes only if the picture
 * served at the saved portrait URL has that width. pickDocument registers a provider with the
 * given authority and returns the result for the resulting document URI.
 */
package com.milevex.cloudmanager.ui.mine

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.View
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.TestSupport
import com.milevex.cloudmanager.takepic.PhotoHeadPicResultActivity
import com.milevex.cloudmanager.takepic.TakeHeadPicResultActivity
import com.milevex.cloudmanager.ui.NullTextToast
import com.milevex.cloudmanager.user.data.User
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NullTextToast::class])
class AvatarTest {
    /**
     * A getter, so each access reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** A picture written to a file of the app's FileProvider URIs or a plain file (external files dir). */
    private fun write(uri: Uri, size: Int) = writeFile(File(app.getExternalFilesDir(null), uri.lastPathSegment!!), size)
    /**
     * Creates the parent directories, then writes a size by size JPEG at quality 90.
     */
    private fun writeFile(file: File, size: Int) = file.apply { parentFile!!.mkdirs() }.outputStream().use {
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }

    /** An album picture handed out by one of the platform's document providers, with this document id. */
    private fun pickDocument(authority: String, id: String, file: File): (Activity, Intent) -> Unit = { pic, gallery ->
        val provider = ComponentName(authority, "$authority.Provider")
        shadowOf(app.packageManager).addProviderIfNotPresent(provider).authority = authority
        shadowOf(app.packageManager).addIntentFilterForProvider(provider, IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
        writeFile(file, 300)
        shadowOf(pic).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(DocumentsContract.buildDocumentUri(authority, id)))
    }

    /**
     * J23: a new avatar from the camera, then from the album (a file; documents from shared storage and from
     * Downloads, which newer platforms name "raw:" and the path), each cropped, saved and shown by the profile.
     */
    @Test
    fun avatarFromCameraAndAlbum() {
        val user = TestSupport.signIn()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES) // what Android 13+ grants
        val cropper = ComponentName("com.example.gallery", "com.example.gallery.Crop") // the crop app
        shadowOf(app.packageManager).addActivityIfNotPresent(cropper)
        // The crop activity is registered so that the CROP intent for images resolves to a target.
        shadowOf(app.packageManager).addIntentFilterForActivity(cropper,
            IntentFilter("com.android.camera.action.CROP").apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("image/*") })
        val mine = startMine()
        mine.findViewById<View>(R.id.headPic).performClick()
        val iconStart = shadowOf(mine).nextStartedActivityForResult
        // The icon screen is built from the intent the profile screen started for result.
        val icon = Robolectric.buildActivity(UserIconActivity::class.java, iconStart.intent).setup().get()

        // The sizes 200, 180, 160 and 140 differ from each other and from the 640 and 300 source
        // pictures. A width match therefore shows that this round's cropped file was the one
        // saved.
        fun change(choice: Int, screen: Class<out Activity>, pick: (Activity, Intent) -> Unit, size: Int) {
            icon.findViewById<View>(R.id.changeUserIcon).performClick()
            popupView(choice)!!.performClick()
            val start = shadowOf(icon).nextStartedActivityForResult
            val pic = Robolectric.buildActivity(screen, start.intent).setup().get()
            // The intent the picker screen started goes to pick, which writes the source picture
            // and returns the result.
            pick(pic, shadowOf(pic).nextStartedActivityForResult.intent) // the camera or gallery app
            val crop = shadowOf(pic).nextStartedActivityForResult.intent
            assertEquals("com.android.camera.action.CROP", crop.action)
            // The crop output is written at the round's size, and that size is checked at the end.
            write(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!, size)
            shadowOf(pic).receiveResult(crop, Activity.RESULT_OK, Intent())
            TestSupport.waitUntil { pic.isFinishing }
            // Activities built separately pass no results to each other, so the picker's result
            // code and intent are forwarded to the icon screen explicitly.
            shadowOf(icon).receiveResult(start.intent, shadowOf(pic).resultCode, shadowOf(pic).resultIntent)
            assertEquals(Activity.RESULT_OK, shadowOf(icon).resultCode)
            shadowOf(mine).receiveResult(iconStart.intent, Activity.RESULT_OK, null)
            // The new URL is read from the backend account, and the wait lasts until User.portrait
            // holds the same value.
            val url = user.fields.getString("portrait")
            TestSupport.waitUntil { User.portrait == url }
            assertEquals(size, BitmapFactory.decodeStream(URL(url).openStream()).width)
        }
        // Camera round: the 640 picture goes to the capture intent's EXTRA_OUTPUT.
        change(R.id.photo, PhotoHeadPicResultActivity::class.java, { pic, camera ->
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
            write(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!, 640)
            shadowOf(pic).receiveResult(camera, Activity.RESULT_OK, null)
        }, 200)
        change(R.id.photoAlbum, TakeHeadPicResultActivity::class.java, { pic, gallery ->
            val chosen = Uri.fromFile(File(app.getExternalFilesDir(null), "album.jpg"))
            write(chosen, 300)
            shadowOf(pic).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(chosen))
        }, 180)
        // The external storage document id "primary:DCIM/shared.jpg" refers to this file under
        // external storage.
        change(R.id.photoAlbum, TakeHeadPicResultActivity::class.java, pickDocument("com.android.externalstorage.documents",
            "primary:DCIM/shared.jpg", File(Environment.getExternalStorageDirectory(), "DCIM/shared.jpg")), 160)
        // For Downloads, the document id is "raw:" followed by the file's full path.
        val download = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "saved.jpg")
        change(R.id.photoAlbum, TakeHeadPicResultActivity::class.java,
            pickDocument("com.android.providers.downloads.documents", "raw:$download", download), 140)
    }
}
