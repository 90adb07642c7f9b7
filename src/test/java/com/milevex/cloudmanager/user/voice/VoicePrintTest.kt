/*
 * Tests the voice-print list and the three-screen recording flow against the stub backend. A
 * shadow MediaRecorder writes header-only AAC frames whose count follows how long the record
 * button was held. A media-info provider for MediaPlayer downloads the URL it is given and
 * measures those frames. adts and adtsMillis are the two ends of that round trip: the duration a
 * list row shows comes from what the player measures of the uploaded file. Tests sign in, open the
 * list or the last recording screen directly, and replay started intents by hand, since
 * Robolectric starts no activities on its own.
 */
package com.milevex.cloudmanager.user.voice

import android.Manifest
import android.app.Activity
import android.media.MediaRecorder
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.TestSupport
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.user.login.LoginActivity
import com.milevex.cloudmanager.user.voice.voicerecord.VoiceRecordOneActivity
import com.milevex.cloudmanager.user.voice.voicerecord.VoiceRecordThreeActivity
import com.milevex.cloudmanager.user.voice.voicerecord.VoiceRecordTwoActivity
import com.milevex.cloudmanager.utils.SPUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import stub.backend.Running
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/**
 * J34 the voice-print list, J35 recording and uploading one. The devices: the microphone is
 * Robolectric's MediaRecorder, which here writes as much AAC (ADTS frames) as the button was held;
 * the player is Robolectric's MediaPlayer, which fetches the URL it is given and measures it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VoicePrintTest.Microphone::class])
class VoicePrintTest {

    /**
     * Replaces MediaRecorder for every test in the class through the Config shadows list.
     */
    @Implements(MediaRecorder::class)
    class Microphone : ShadowMediaRecorder() {
        /**
         * Uptime in milliseconds when start() was called.
         */
        private var since = 0L

        /**
         * Notes the start time after the base shadow has run its own start.
         */
        @Implementation
        override fun start() = super.start().also { since = SystemClock.uptimeMillis() }

        /**
         * On stop the output file gets frames for the elapsed uptime; under Robolectric that clock
         * moves only as the main looper is idled, so hold's idleFor decides the length.
         */
        @Implementation
        override fun stop() = super.stop().also { File(outputPath).writeBytes(adts(SystemClock.uptimeMillis() - since)) }
    }

    companion object {
        /** Mono 16 kHz AAC ADTS frames (1024 samples each, header only) lasting at least ms. */
        fun adts(ms: Long): ByteArray =
            (1..(ms * 16 + 1023) / 1024).flatMap { listOf(0xFF, 0xF1, 0x60, 0x40, 0x00, 0xFF, 0xFC) }
                .map { it.toByte() }.toByteArray()

        /** The length of such frames, as a player would measure it. */
        fun adtsMillis(bytes: ByteArray): Int {
            // Byte offset of the next frame header.
            var at = 0
            var frames = 0
            // Stops at the first byte that does not start a header, or when fewer than 7 bytes
            // remain.
            while (at + 7 <= bytes.size && bytes[at] == 0xFF.toByte()) {
                // Moves on by the 13-bit frame length read from bytes 3 to 5 of the header.
                at += (bytes[at + 3].toInt() and 3 shl 11) or (bytes[at + 4].toInt() and 0xFF shl 3) or
                    (bytes[at + 5].toInt() and 0xFF shr 5)
                frames++
            }
            // Each frame holds 1024 samples at 16 samples per ms: 63 frames give 63 × 1024 / 16 =
            // 4032 ms, and 47 frames give 3008 ms.
            return frames * 1024 / 16
        }
    }

    /**
     * A getter, so each use reads the backend of the current sandbox.
     */
    private val voices get() = Running.backend.voices

    @Before
    fun player() {
        // DataSource keeps its source string in a private field, read here by reflection.
        val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }
        // The duration is measured from the file the URL serves when the player asks, so a file
        // replaced on the backend is measured anew.
        ShadowMediaPlayer.setMediaInfoProvider {
            ShadowMediaPlayer.MediaInfo(adtsMillis(URL(path.get(it) as String).readBytes()), 0)
        }
    }

    private fun text(view: android.view.View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun openList() = Robolectric.buildActivity(RoundVeinListActivity::class.java).setup().also {
        // The list is ready when it shows one row for each voice text on the backend.
        TestSupport.waitUntil { it.get().findViewById<ListView>(R.id.round_list).childCount == voices.texts.size }
    }

    private fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        // Fails unless the activity started next is of the expected class, then builds that screen
        // from the same intent.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component?.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Holds the record button for the given time, as a finger would. */
    private fun hold(three: Activity, ms: Long) {
        val press = three.findViewById<ImageButton>(R.id.pressRecord)
        // Down at time 0; the label must already show the recording text.
        press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertEquals("录制中", text(three.window.decorView, R.id.pressText))
        // Advancing the main clock by ms is what makes the recorder measure ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // Up at time ms ends the hold and stops the recorder.
        press.dispatchTouchEvent(MotionEvent.obtain(0, ms, MotionEvent.ACTION_UP, 0f, 0f, 0))
    }

    @Test
    fun listPlaysARecordedPrintAndDeletesItAfterTheConfirm() {
        val account = TestSupport.signIn()
        // The second print gets a recording of 4000 ms of frames, stored under the given timestamp
        // string.
        val print = voices.prints(account)[1]
        voices.save(print, "1700000000000", adts(4000))
        // The URL the player is expected to be handed for the saved file.
        val oss = Running.backend.root + "voices/" + print.fileName
        val rows = openList().get().findViewById<ListView>(R.id.round_list)

        val first = rows.getChildAt(0)
        // The first print has no recording: no time, and the button offers the first recording.
        assertEquals(listOf("声纹录音01", "未录制", "录制"),
            listOf(R.id.voice_name, R.id.create_time, R.id.record).map { text(first, it) })
        val second = rows.getChildAt(1)
        // The time is the saved timestamp formatted as a local date and time; 4000 ms of frames
        // measure 4032 ms and show as 4 s.
        assertEquals(listOf("声纹录音02", SimpleDateFormat("yyyy年M月d日 HH:mm:ss").format(Date(1700000000000)), "4秒", "重新录制"),
            listOf(R.id.voice_name, R.id.create_time, R.id.duration, R.id.record).map { text(second, it) })

        // A click on the row plays its recording through the adapter's player.
        second.performClick()
        val player = (rows.adapter as RoundAdapter).mp!!
        assertTrue(player.isPlaying)
        assertEquals(DataSource.toDataSource(oss), shadowOf(player).dataSource)
        second.performClick()  // pauses
        // A new save replaces the file the player was using.
        voices.save(print, "1700000000001", adts(3000))  // recorded again elsewhere: the file played is gone
        second.performClick()  // starts over from that file
        assertFalse(player.isPlaying)

        // Delete asks first; the dialog's text names the print.
        second.findViewById<Button>(R.id.delete).performClick()
        val confirm = ShadowDialog.getLatestDialog()
        assertEquals("确认要删除声纹录音02?", confirm.findViewById<TextView>(R.id.alert_content).text.toString())
        confirm.findViewById<Button>(R.id.btn_sure).performClick()
        // After the delete the row goes back to having no recording, and the print keeps no file
        // name.
        TestSupport.waitUntil { text(rows.getChildAt(1), R.id.create_time) == "未录制" }
        assertNull(print.fileName)
    }

    @Test
    fun aPrintRecordedAndUploadedShowsInTheList() {
        val account = TestSupport.signIn()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val list = openList()
        // The third row's record button opens the first recording screen; pausing the list lets
        // the later resume reload it.
        list.get().findViewById<ListView>(R.id.round_list).getChildAt(2).findViewById<Button>(R.id.record).performClick()
        list.pause()
        val one = follow(list.get(), VoiceRecordOneActivity::class.java)
        one.findViewById<Button>(R.id.next_step).performClick()
        val two = follow(one, VoiceRecordTwoActivity::class.java)
        two.findViewById<Button>(R.id.next_step).performClick()
        val three = follow(two, VoiceRecordThreeActivity::class.java)
        // The last screen loads the third print's text from the backend before recording starts.
        TestSupport.waitUntil { text(three.window.decorView, R.id.my_voice) == voices.texts[2] }

        // 3000 ms give (48000 + 1023) / 1024 = 47 frames, measured as 3008 ms and shown as 3 s.
        hold(three, 3000)
        three.findViewById<Button>(R.id.complete).performClick()
        // The loading text shows as soon as complete is clicked, before the upload ends.
        assertEquals("设置声纹中，请稍后..", text(three.window.decorView, R.id.loading_text))
        TestSupport.waitUntil { three.isFinishing }
        assertEquals("声纹上传成功", ShadowToast.getTextOfLatestToast())

        // Resuming the list reloads it, and the third row picks up the uploaded recording.
        list.resume()
        val rows = list.get().findViewById<ListView>(R.id.round_list)
        TestSupport.waitUntil { text(rows.getChildAt(2), R.id.create_time) != "未录制" }
        assertEquals(listOf("声纹录音03", "3秒", "重新录制"),
            listOf(R.id.voice_name, R.id.duration, R.id.record).map { text(rows.getChildAt(2), it) })
        // The screen uploaded for the print whose id the list passed along through the three
        // intents.
        assertEquals(voices.prints(account)[2].id, three.intent.getStringExtra("voiceId"))
    }

    @Test
    fun aPressTheSystemCancelsEndsTheRecording() {
        TestSupport.signIn()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Opens the last screen directly with the extras the recording flow carries.
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), VoiceRecordThreeActivity::class.java)
            .putExtra("voiceId", "1").putExtra("flag", 0).putExtra("code", 1)
        val three = Robolectric.buildActivity(VoiceRecordThreeActivity::class.java, intent).setup().get()
        val press = three.findViewById<ImageButton>(R.id.pressRecord)
        press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        // A cancel from the system, not a lift of the finger, must end the recording like a
        // release.
        press.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_CANCEL, 0f, 0f, 0))
        assertEquals("重新录制", text(three.window.decorView, R.id.pressText))
        // The recorder wrote the file on stop, which is how this test observes that recording
        // ended.
        assertTrue(File(Constant.audioPath).length() > 0)  // the microphone was stopped: the file is written
    }

    @Test
    fun anUploadWithAnExpiredSessionGoesToLogin() {
        val account = TestSupport.signIn()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val print = voices.prints(account)[0]
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), VoiceRecordThreeActivity::class.java)
            .putExtra("voiceId", print.id).putExtra("flag", 0).putExtra("code", 1)
        val three = Robolectric.buildActivity(VoiceRecordThreeActivity::class.java, intent).setup().get()
        TestSupport.waitUntil { text(three.window.decorView, R.id.my_voice) == voices.texts[0] }
        hold(three, 2000)
        // Removes the session named after "=" in the request session string, so the upload meets
        // an expired session.
        Running.backend.sessions.remove(Constant.requestSession.substringAfter("="))

        three.findViewById<Button>(R.id.complete).performClick()
        TestSupport.waitUntil { three.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(three).nextStartedActivity.component?.className)
        assertEquals("登录已过期,请重新登录", ShadowToast.getTextOfLatestToast())
        // The default "x" differs from the empty string, so this proves the token was stored as
        // empty, not merely absent.
        assertEquals("", SPUtil.get(three, "token", "x"))
        // The failed upload leaves the print without a file.
        assertNull(print.fileName)
    }
}
