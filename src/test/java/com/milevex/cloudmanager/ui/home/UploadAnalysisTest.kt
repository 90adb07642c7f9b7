/*
 * Robolectric tests for uploading and analysing one recording from the main list's row button. The
 * wav helper builds a real 16 kHz mono 16-bit PCM file, so duration and segment checks have
 * concrete audio to work on. The upload test puts a local file and database row in place. It then
 * checks the stored bytes, the length and the file served at ossPath. The analysis test walks the
 * language and industry sheets, is refused without bought time, pays and resubmits. It then forces
 * the backend's analysis to finish and checks the parts and score.
 */
package com.milevex.cloudmanager.ui.home

import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.TestSupport
import com.milevex.cloudmanager.ui.openRecordList
import com.milevex.cloudmanager.ui.NullTextToast
import com.milevex.cloudmanager.ui.rows
import com.milevex.cloudmanager.ui.files.data.MyFileDB
import com.milevex.cloudmanager.user.blueconnect.Records
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stub.backend.Records as ServerRecords
import stub.backend.Running
import java.io.File
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A 16 kHz mono 16-bit WAV: a tone for the 1st, 3rd, ... duration (ms), silence for the others. */
private fun wav(vararg ms: Int): ByteArray {
    // 16000 samples per second gives 16 samples per millisecond. For example, wav(1000, 500, 1000)
    // is 2500 ms, or 40000 samples.
    val samples = ms.sum() * 16
    // A 44-byte header plus 2 bytes per sample; the example above gives 80044 bytes.
    val out = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    // The RIFF size is 36 plus the data bytes, which is the file length minus 8. The fmt chunk
    // gives size 16, PCM format 1, one channel, 16000 Hz, 32000 bytes per second, block align 2
    // and 16 bits.
    out.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        .putInt(16000).putInt(32000).putShort(2).putShort(16).put("data".toByteArray()).putInt(samples * 2)
    ms.forEachIndexed { i, length ->
        repeat(length * 16) { out.putShort(if (i % 2 == 0) (8000 * Math.sin(it / 8.0)).toInt().toShort() else 0) }
    }
    return out.array()
}

/** J16 upload a recording, J17 request its analysis: from the row's button in the main screen's list. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NullTextToast::class])
class UploadAnalysisTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = Running.backend


    /**
     * Each test seeds exactly one recording, so the first row is the one under test.
     */
    private fun button(list: FileListFragment) =
        list.requireView().findViewById<RecyclerView>(R.id.recycler).rows()[0].findViewById<MaterialButton>(R.id.button)

    /**
     * Each sheet step replaces the latest popup, so this is re-read after every transition.
     */
    private fun sheet() = shadowOf(app).latestPopupWindow.contentView

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun uploadPutsTheFileToOssAndRegistersItSoTheRowOffersAnalysis() {
        val me = TestSupport.signIn()
        val rec = backend.records.create(me.id, "${me.id}-visit.wav", System.currentTimeMillis())
        // Encoded on the phone (local status 7): the list offers the upload.
        val file = File(app.filesDir, rec.fileName).apply { writeBytes(wav(1000, 500, 1000)) }
        // The database is closed right away; the list reads the row on its own.
        MyFileDB(app, me.id).apply { insert(Records("v", rec.fileName, "${rec.startTime}", "", 2, 7, file.path)) }.close()
        val list = openRecordList(1)
        assertEquals("上传", button(list).text.toString())
        assertTrue(button(list).isEnabled)

        button(list).performClick()
        // The label turns from 上传 to 分析 once the upload completes.
        TestSupport.waitUntil { button(list).text.toString() == "分析" }
        assertEquals(ServerRecords.UPLOADED, rec.status)
        assertArrayEquals(file.readBytes(), rec.audio)
        // The 2500 ms file is recorded with a length of 2.
        assertEquals(2, rec.fileTime)
        // record/detail plays the list's oss_path: the replacement serves the stored file there.
        assertArrayEquals(file.readBytes(), URL(rec.ossPath).readBytes())
    }

    @Test
    fun analysisSheetsSendTheChosenLanguageAndRuleAndTheRowShowsAnalysing() {
        val me = TestSupport.signIn()
        val rec = backend.records.create(me.id, "${me.id}-talk.wav", System.currentTimeMillis())
        // Five segments total 4000 ms, which the sheet shows as 00:00:04.
        backend.records.storeFile(rec, "talk.wav", wav(1000, 500, 1000, 500, 1000))
        // The previous delay is kept so the finally block can restore it for other tests.
        val delay = backend.analysis.finishAfterMs
        // A 600000 ms delay keeps the analysis from finishing during the test, so the row stays in
        // the analysing state until finish is called.
        backend.analysis.finishAfterMs = 600_000
        try {
            val list = openRecordList(1)
            button(list).performClick()
            // The sheet appears asynchronously, so the test waits for its industry view before
            // reading it.
            TestSupport.waitUntil { shadowOf(app).latestPopupWindow?.contentView?.findViewById<View>(R.id.industryOne) != null }
            val first = sheet()
            assertEquals(listOf(rec.showName, "00:00:04"), listOf(text(first, R.id.record_name), text(first, R.id.duration)))
            assertEquals(listOf("普通话", "更多"), listOf(text(first, R.id.countryLanguageText), text(first, R.id.otherLanguageMoreText)))

            // 更多 lists the other languages; picking one returns to the sheet with it chosen.
            first.findViewById<View>(R.id.otherLanguageMore).performClick()
            val more = sheet().findViewById<ListView>(R.id.listView)
            // Each item view is built through adapter.getView, so it can be read and clicked
            // directly.
            val words = (0 until more.adapter.count).map { more.adapter.getView(it, null, more) }
            assertEquals(listOf("粤语", "英语"), words.map { text(it, android.R.id.text1) })
            words[1].performClick()
            // Picking a language leaves a sheet showing and updates the first sheet's labels.
            assertTrue(shadowOf(app).latestPopupWindow.isShowing)
            assertEquals("英语", text(first, R.id.otherLanguageMoreText))
            assertEquals(View.VISIBLE, first.findViewById<View>(R.id.otherLanguageMoreFlag).visibility)

            // An industry shows its projects (Profile's rules).
            assertEquals("汽车销售", text(first, R.id.industryOneText))
            first.findViewById<View>(R.id.industryOne).performClick()
            assertEquals(listOf("到店接待", "试乘试驾"), listOf(text(first, R.id.codeOneText), text(first, R.id.codeTwoText)))
            first.findViewById<View>(R.id.codeOne).performClick()
            first.findViewById<View>(R.id.uploadButton).performClick()

            val confirm = sheet()
            assertEquals(listOf("英语", "汽车销售", "到店接待"), listOf(R.id.language, R.id.industry, R.id.project).map { text(confirm, it) })
            // Without bought analysis time the server refuses; with a paid card it spends the recording's 4 s.
            confirm.findViewById<View>(R.id.uploadButton).performClick()
            // The refusal leaves the status at UPLOADED.
            TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "分析时长不足，请先购买分析时长" }
            assertEquals(ServerRecords.UPLOADED, rec.status)
            TestSupport.markPaid(backend.profile.newOrder(me, "1", "1", "wechat")!!)
            confirm.findViewById<View>(R.id.uploadButton).performClick()
            TestSupport.waitUntil { button(list).text.toString() == "分析中..." }
            assertEquals("提交成功", ShadowToast.getTextOfLatestToast())
            assertEquals(ServerRecords.ANALYSING, rec.status)
            assertFalse(button(list).isEnabled)
            // 10 hours is 36000 s; minus the 4 s recording leaves 35996.
            assertEquals(10 * 3600L - 4, backend.profile.remainingSeconds(me))

            // The stand-in's result: three stretches of sound, the advisor's two hit the rule's first two indicators of five.
            backend.analysis.finish(rec.id)
            // Forcing finish skips the long delay set above.
            assertEquals(ServerRecords.ANALYSED, rec.status)
            assertEquals("到店接待", rec.rule!!.project)
            assertEquals(listOf("advisor", "customer", "advisor"), rec.parts.map { it.staff })
            assertEquals(listOf("主动问候", "自我介绍"), rec.parts.flatMap { it.kpi })
            // Two of five indicators hit gives 2 / 5 = 40 percent.
            assertEquals(40.0, rec.totalScore!!, 0.0)
        } finally {
            // The shared backend's delay is restored even when an assertion fails.
            backend.analysis.finishAfterMs = delay
        }
    }
}
