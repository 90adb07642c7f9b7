/*
 * Opens RecordShowActivity for a record seeded in the stub backend and checks the transcript,
 * playback, the result dialog and the share menu. Each test signs in, creates a record, stores a
 * generated WAV and finishes its analysis with a rule and transcript parts. The details are opened
 * either from a recordings-list row or from an explicit intent carrying record_id, user_id,
 * oss_path and status. ShadowMediaPlayer gets a media-info provider so the player reports a
 * duration. The private fields mediaPlayer, timer and currentPosition are read by reflection to
 * check release on recreate and the position in the transcript.
 */
package com.milevex.cloudmanager.ui.files

import android.content.Intent
import android.media.MediaPlayer
import android.view.*
import android.widget.*
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.TestSupport
import com.milevex.cloudmanager.ui.MainActivity
import com.milevex.cloudmanager.ui.NullTextToast
import com.milevex.cloudmanager.ui.rows
import com.milevex.cloudmanager.ui.texts
import com.milevex.cloudmanager.ui.home.FileListFragment
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import stub.backend.Records
import stub.backend.Running
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.util.Timer
import java.util.TimerTask

/** J15 record details: transcript, playback of the stored audio, the result dialog. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NullTextToast::class])
class RecordDetailTest {
    /**
     * The shared stub backend's record store; the share test also locks it to hold the details
     * back.
     */
    private val records = Running.backend.records

    /** A 16 kHz mono 16-bit WAV of the given length. */
    private fun wav(seconds: Int): ByteArray {
        // 16000 samples/s × 2 bytes × 1 channel = 32000 bytes per second, so wav(3) has 96000 data
        // bytes.
        val data = 32000 * seconds
        val out = ByteArrayOutputStream()
        // Writes v as n little-endian bytes, lowest first: le(16000, 4) writes 0x80, 0x3E, 0, 0.
        val le = { v: Int, n: Int -> (0 until n).forEach { out.write(v shr (8 * it) and 0xff) } }
        // The RIFF size counts the 36 header bytes after it plus the data: 36 + 96000 for three
        // seconds.
        out.write("RIFF".toByteArray()); le(36 + data, 4); out.write("WAVEfmt ".toByteArray())
        // A 16-byte fmt chunk: PCM format 1, one channel, 16000 Hz, 32000 bytes/s, block align 2,
        // 16 bits per sample.
        le(16, 4); le(1, 2); le(1, 2); le(16000, 4); le(32000, 4); le(2, 2); le(16, 2)
        // The data chunk is all zero samples.
        out.write("data".toByteArray()); le(data, 4); out.write(ByteArray(data))
        return out.toByteArray()
    }

    @Test
    fun detailShowsTheTranscriptPlaysTheStoredAudioAndOpensTheResult() {
        val me = TestSupport.signIn()
        // The file name starts with the user id; the detail title must show it in full.
        val rec = records.create(me.id, "${me.id}-visit.wav", 1_714_500_000_000L)
        records.storeFile(rec, "visit.wav", wav(3))
        records.finishAnalysis(rec,
            Records.Rule("门店接待", listOf("开场" to listOf("问候", "自我介绍"), "需求" to listOf("询问预算"))),
            listOf(Records.Part("advisor", "您好，欢迎光临", 0, 2000, listOf("问候")),
                Records.Part("customer", "我想看看", 2500, 4000),
                Records.Part("advisor", "预算大概多少", 5000, 7000, listOf("询问预算"))))
        // The player learns the length from the file that oss_path serves (the decoder's part).
        val source = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }
        // The provider is asked for each data source the player is given and returns its duration
        // and preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider {
            // DataSource's private dataSource field holds the URL string set on the player; the
            // served bytes are fetched from it.
            val bytes = URL(source.get(it) as String).readBytes()
            // Duration is in ms, so a 3 s file gives 3000 and the end label reads 00:03.
            ShadowMediaPlayer.MediaInfo(Records.wavSeconds(bytes)!! * 1000, 0)
        }

        // From the list: tapping the row opens the details with what the row knows.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = main.supportFragmentManager.findFragmentById(R.id.frameLayout)!!
        TestSupport.waitUntil {
            (home.childFragmentManager.findFragmentById(R.id.frameLayout) as? FileListFragment)?.mFileListAdapter?.itemCount == 1
        }
        val list = home.childFragmentManager.findFragmentById(R.id.frameLayout) as FileListFragment
        // rows() lays the list out; the click goes to the row's constraint child.
        list.requireView().findViewById<RecyclerView>(R.id.recycler).rows()[0].findViewById<View>(R.id.constraint).performClick()
        // The started intent is used as is to build the details screen, so it gets exactly what
        // the row sent.
        val intent = shadowOf(main).nextStartedActivity
        val screen = Robolectric.buildActivity(RecordShowActivity::class.java, intent).setup()
        val detail = screen.get()

        val chat = detail.findViewById<RecyclerView>(R.id.detailFileLVChat)
        // Six adapter items for three parts; texts() keeps only rows that hold the given view, so
        // each list below has three entries.
        TestSupport.waitUntil { chat.adapter?.itemCount == 6 }
        assertEquals(rec.fileName, detail.findViewById<TextView>(R.id.title_textView).text.toString())
        val lines = chat.rows()
        assertEquals(listOf("您好，欢迎光临", "我想看看", "预算大概多少"), lines.texts(R.id.tv_content))
        // Here advisor maps to 说话人1 and customer to 说话人2.
        assertEquals(listOf("说话人1", "说话人2", "说话人1"), lines.texts(R.id.chatname))
        assertEquals("命中指标: 问候", lines.texts(R.id.hitword)[0])

        TestSupport.waitUntil { detail.findViewById<TextView>(R.id.detailFileEnd).text.toString() == "00:03" }
        val play = detail.findViewById<ImageView>(R.id.detailOperate)
        play.performClick()
        // While playing, the button shows the pause icon; createdFromResId names the resource the
        // drawable came from.
        assertEquals(R.drawable.record_pause, shadowOf(play.drawable).createdFromResId)

        detail.findViewById<View>(R.id.showFileResult).performClick()
        TestSupport.waitUntil { (detail.supportFragmentManager.findFragmentByTag("dialog") as? DialogFragment)?.view != null }
        val result = detail.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        val sheet = result.requireView()
        // The record hits 2 of the rule's 3 KPIs (问候, 询问预算): 2 targets, 2/3 shown as 66% and a
        // score of 66, level 合格.
        assertEquals(listOf("门店接待", "66", "2", "66%", "合格"),
            listOf(R.id.resultRuleText, R.id.resultFileScore, R.id.resultTargetNum, R.id.resultTargetRate, R.id.resultFileLevel)
                .map { sheet.findViewById<TextView>(it).text.toString() })
        val tabs = sheet.findViewById<TabLayout>(R.id.resultTabLayout)
        // One tab per model of the rule.
        assertEquals(2, tabs.tabCount)
        val first = tabs.getTabAt(0)!!.customView!!
        // 开场 has two KPIs with one hit: 命中1处, and 1/2 gives 命中率50%.
        assertEquals(listOf("开场", "命中1处", "命中率50%"),
            listOf(R.id.tab_text_title, R.id.tab_text_content_num, R.id.tab_text_content_rate).map { first.findViewById<TextView>(it).text.toString() })
        // The tab pages are child fragments whose views come after the dialog's own, so this waits
        // for them.
        TestSupport.waitUntil { result.childFragmentManager.fragments.firstOrNull()?.view != null }
        val page = result.childFragmentManager.fragments[0].requireView().findViewById<RecyclerView>(R.id.recycler_view).rows()
        assertEquals(listOf("问候", "自我介绍"), page.texts(R.id.second_norm_name))
        // 问候 was hit once, 自我介绍 not at all.
        assertEquals(listOf("1", "0"), page.texts(R.id.second_norm_num))

        // Turning the phone: the old screen releases its player and ends its ticks; the new one shows the result again.
        val player = ReflectionHelpers.getField<MediaPlayer>(detail, "mediaPlayer")
        // Read before recreate, because afterwards the activity is a new instance and these belong
        // to the old one.
        val ticks = ReflectionHelpers.getField<Timer>(detail, "timer")
        screen.recreate()
        // END is the shadow's state after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        // A cancelled Timer throws IllegalStateException on schedule, which proves the old ticks
        // were cancelled.
        assertThrows(IllegalStateException::class.java) { ticks.schedule(object : TimerTask() { override fun run() {} }, 0) }
        // The fragment manager restores the dialog under the same tag in the new activity.
        val restored = screen.get().supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        TestSupport.waitUntil { restored.childFragmentManager.fragments.firstOrNull()?.view != null }
        assertEquals("66%", restored.requireView().findViewById<TextView>(R.id.resultTargetRate).text.toString())
        assertEquals(listOf("问候", "自我介绍"),
            restored.childFragmentManager.fragments[0].requireView().findViewById<RecyclerView>(R.id.recycler_view).rows().texts(R.id.second_norm_name))
    }

    /** Playing through the transcript: on its last line the transcript stays there. */
    @Test
    fun playbackStaysOnTheLastLine() {
        val me = TestSupport.signIn()
        val rec = records.create(me.id, "${me.id}-lines.wav", 1_714_500_000_000L)
        records.storeFile(rec, "lines.wav", wav(3))
        // Three lines at 0–900, 1000–1900 and 2000–2900 ms.
        records.finishAnalysis(rec, Records.Rule("门店接待", listOf("开场" to listOf("问候"))),
            (0..2).map { Records.Part("advisor", "第${it}句", it * 1000L, it * 1000L + 900) })
        // A fixed 3000 ms, so the end label reads 00:03 without reading the file.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        val detail = Robolectric.buildActivity(RecordShowActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), RecordShowActivity::class.java).putExtra("record_id", rec.id)
                .putExtra("user_id", me.id).putExtra("oss_path", rec.ossPath).putExtra("status", "3")).setup().get()
        TestSupport.waitUntil { detail.findViewById<RecyclerView>(R.id.detailFileLVChat).adapter?.itemCount == 6 &&
            detail.findViewById<TextView>(R.id.detailFileEnd).text.toString() == "00:03" }
        detail.findViewById<View>(R.id.detailOperate).performClick()
        // The player's ticks move the bar: through the first two lines into the last.
        val bar = detail.findViewById<SeekBar>(R.id.detailFileProgressBar)
        listOf(500, 1500, 2500, 2800).forEach { bar.progress = it }
        // currentPosition is the index of the transcript line now in play.
        assertEquals(2, ReflectionHelpers.getField<Int>(detail, "currentPosition"))
    }

    /** The details' share menu: the link is shared as text, the transcript is downloaded and shared as a file. */
    @Test
    fun shareMenuSharesTheLinkAndTheTranscript() {
        val me = TestSupport.signIn()
        val rec = records.create(me.id, "${me.id}-share.wav", 1_714_500_000_000L)
        records.storeFile(rec, "share.wav", wav(1))
        records.finishAnalysis(rec, Records.Rule("门店接待", listOf("开场" to listOf("问候"))),
            listOf(Records.Part("advisor", "您好", 0, 1000, listOf("问候"))))
        // Share tapped while the backend still holds the details back: nothing to share yet.
        val detail = synchronized(records) {
            // Built and tapped while holding the records lock, so the details cannot have arrived
            // when share is tapped.
            Robolectric.buildActivity(RecordShowActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), RecordShowActivity::class.java).putExtra("record_id", rec.id)
                    .putExtra("user_id", me.id).putExtra("oss_path", rec.ossPath).putExtra("status", "3")).setup().get()
                .also { it.findViewById<View>(R.id.share_button).performClick() }
        }
        // With no details, share opens no popup.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow)
        // Once the lock is released the details load and the title shows the file name.
        TestSupport.waitUntil { detail.findViewById<TextView>(R.id.title_textView).text.toString() == rec.fileName }
        shadowOf(detail).clearNextStartedActivities() // its storage permission request
        // Taps share, then the given menu item, waits for the chooser and returns the intent it
        // wraps in EXTRA_INTENT.
        val shared = { item: Int ->
            detail.findViewById<View>(R.id.share_button).performClick()
            shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(item).performClick()
            var chooser: Intent? = null
            TestSupport.waitUntil { shadowOf(detail).nextStartedActivity?.also { chooser = it } != null }
            chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        }
        // The link text is the file name without .wav, a space, then the oss path.
        assertEquals("${me.id}-share ${rec.ossPath}", shared(R.id.shareLink).getStringExtra(Intent.EXTRA_TEXT))
        // The transcript goes out as a stream Uri, not as text.
        assertNotNull(shared(R.id.shareText).getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM))
        // The file sits under cacheDir/share, named after the record with .txt, and holds
        // "speaker: text" for the one part.
        assertEquals("advisor: 您好", File(detail.cacheDir, "share/${me.id}-share.txt").readText())
    }
}
