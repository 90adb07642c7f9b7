package stub.backend

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import java.util.UUID

/**
 * The backend replacement's voice prints. The server holds the sentences a user reads aloud
 * (vocalText); every signed-in user has one voice print per sentence, its `code` being the
 * sentence's 1-based place, so the app's data[code-1] finds the sentence of a print. A print is
 * unrecorded (oss_path "") until vocalsave stores a file for it; vocaldel drops the file again.
 * Stored files are served at /voices/<name> (the oss_path).
 */
class Voices(private val backend: Backend) {
    /** The sentences to read, in order (code = place + 1). */
    val texts = listOf(
        "今天天气晴朗，我们一起去公园散步。",
        "请在听到提示音后，清楚地读出这句话。",
        "一二三四五六七八九十，声音识别测试。"
    )

    class Print(val id: String, val code: Int) {
        var generateTime = ""
        var fileName: String? = null
        var seconds = 0
    }

    private val prints = HashMap<String, List<Print>>()
    private val files = HashMap<String, ByteArray>()
    private var nextId = 1

    init {
        backend.route("vocalText") { call ->
            call.user
            Reply.ok(JSONArray(texts.map { JSONObject().fluentPut("voice_text", it) }))
        }
        backend.route("vocallist") { call -> Reply.ok(JSONArray(prints(call.user).map { entry(it) })) }
        backend.route("vocaldel") { call ->
            val print = find(call.user, call["id"]) ?: return@route Reply.fail(1, "声纹不存在")
            if (print.fileName == null) return@route Reply.fail(1, "该声纹尚未录制")
            clear(print)
            Reply.ok()
        }
        backend.route("vocalsave") { call ->
            val print = find(call.user, call["id"]) ?: return@route Reply.fail(1, "声纹不存在")
            val file = call.files["file"]?.second?.takeIf { it.isNotEmpty() }
                ?: return@route Reply.fail(1, "请上传声纹文件")
            save(print, call["generate_time"].ifEmpty { System.currentTimeMillis().toString() }, file)
            Reply.ok(entry(print), "声纹上传成功")
        }
        backend.rawRoute("/voices/") { call ->
            synchronized(this) { files[call.path.removePrefix("/voices/")] }?.let { Reply.bytes(it, "audio/aac") }
                ?: Reply(404, "not found".toByteArray(), "text/plain")
        }
    }

    /** The user's voice prints, one per sentence (made at the first look). */
    @Synchronized
    fun prints(user: Account): List<Print> =
        prints.getOrPut(user.id) { texts.indices.map { Print((nextId++).toString(), it + 1) } }

    @Synchronized
    fun save(print: Print, generateTime: String, bytes: ByteArray) {
        clear(print)
        val name = UUID.randomUUID().toString().replace("-", "") + ".aac"
        files[name] = bytes
        print.fileName = name
        print.generateTime = generateTime
        print.seconds = adtsMillis(bytes) / 1000
    }

    private fun find(user: Account, id: String) = prints(user).firstOrNull { it.id == id }

    @Synchronized
    private fun clear(print: Print) {
        print.fileName?.let { files.remove(it) }
        print.fileName = null
        print.generateTime = ""
        print.seconds = 0
    }

    @Synchronized
    private fun entry(print: Print) = JSONObject()
        .fluentPut("id", print.id)
        .fluentPut("code", print.code)
        .fluentPut("generate_time", print.generateTime)
        .fluentPut("time", print.seconds)
        .fluentPut("oss_path", print.fileName?.let { backend.root + "voices/" + it } ?: "")

    /** The length of an AAC ADTS stream (what the app records): 1024 samples per frame. */
    private fun adtsMillis(bytes: ByteArray): Int {
        var at = 0
        var samples = 0L
        var rate = 0
        while (at + 7 <= bytes.size && bytes[at] == 0xFF.toByte() && bytes[at + 1].toInt() and 0xF0 == 0xF0) {
            rate = ADTS_RATES.getOrElse(bytes[at + 2].toInt() shr 2 and 0x0F) { 0 }
            val length = (bytes[at + 3].toInt() and 3 shl 11) or (bytes[at + 4].toInt() and 0xFF shl 3) or
                (bytes[at + 5].toInt() and 0xFF shr 5)
            if (length < 7) break
            samples += 1024
            at += length
        }
        return if (rate == 0) 0 else (samples * 1000 / rate).toInt()
    }

    private companion object {
        val ADTS_RATES = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
    }
}
