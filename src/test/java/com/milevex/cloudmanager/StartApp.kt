/*
 * Drives the launch screen under Robolectric and records the first screen it leads to. It waits
 * for LunchActivity to start its next activity, builds that activity from the recorded intent,
 * collects its visible texts and draws it into a bitmap, overlaying a dialog that is still
 * showing. The texts and a PNG are written under target in the working directory and printed.
 */
package com.milevex.cloudmanager

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.milevex.cloudmanager.ui.start.LunchActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stub.backend.Running
import java.io.File

/**
 * The README's start: the backend replacement (TestApp starts it), then LunchActivity under
 * Robolectric; writes the visible texts of the screen it leads to, and a PNG of it, to target/.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        println("backend: ${Running.backend.url}")
        val lunch = Robolectric.buildActivity(LunchActivity::class.java).setup().get()
        var next = shadowOf(lunch).nextStartedActivity
        // The next screen can start after a delay or an answer from another thread, so the loop
        // drains the main looper until an intent appears; it has no timeout.
        while (next == null) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
            next = shadowOf(lunch).nextStartedActivity
        }
        // The class is loaded by name from the intent's component and built with that same intent,
        // so its extras reach it.
        val activity = Robolectric.buildActivity(Class.forName(next.component!!.className)
            .asSubclass(android.app.Activity::class.java), next).setup().get()
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        val texts = ArrayList<String>()
        collect(root, texts)
        val out = File(System.getProperty("user.dir"), "target").apply { mkdirs() }
        // Both sizes are held at 1 or more, because createBitmap rejects a zero width or height.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        // A dialog the screen opens (the first-run privacy consent) shows over it.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            collect(dialog, texts)
            // A translucent black wash stands for the dim behind the dialog; the canvas is then
            // moved so the dialog is drawn centred over the screen.
            canvas.drawColor(0x99000000.toInt())
            canvas.translate((root.width - dialog.width) / 2f, (root.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        File(out, "start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(out, "start-screen.txt").writeText(texts.joinToString("\n"))
        println("screen: ${activity.javaClass.name}")
        texts.forEach { println("  $it") }
        println("picture: ${File(out, "start-screen.png")}")
    }

    private fun collect(view: View, texts: MutableList<String>) {
        // A view that is not shown is skipped together with all its children, so hidden text stays
        // out of the list.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
    }
}
