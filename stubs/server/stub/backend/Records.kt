package stub.backend

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The backend replacement's recordings, kept per user: the list and its order, details with the
 * transcript and the analysis result, rename, delete, the badge's start/end events, the stored
 * audio files, the staff list with pins, and the app's published version.
 *
 * A record's life: record/found (the badge started it: file name, start time, project) makes it,
 * status 0 "not uploaded"; record/end gives it an end time and so a duration. Upload calls
 * [storeFile]: status 1. Analysis calls [startAnalysis] (2), then [finishAnalysis] with the
 * transcript and the rule it was scored by (3), or [failAnalysis] (4). Other users see a user's
 * records only where [mayRead] allows (Sharing sets it from the shares).
 */
class Records(private val backend: Backend) {

    /** One recording. fileName is the badge's name and never changes; showName is what a rename sets. */
    class Record(val id: String, val owner: String, val fileName: String, var startTime: Long, var projectId: String) {
        var showName = fileName
        var endTime: Long? = null
        var status = NOT_UPLOADED
        var audio: ByteArray? = null
        var ossPath = ""
        var seconds: Int? = null
        var parts: List<Part> = emptyList()
        var rule: Rule? = null
        var totalScore: Double? = null

        /** Seconds of audio: the stored file's length, else end minus start, else unknown. */
        val fileTime: Int? get() = seconds ?: endTime?.let { ((it - startTime) / 1000).toInt() }
    }

    /** One transcript line: who spoke, what, from/to (ms into the recording), the kpi names it hits. */
    class Part(val staff: String, val content: String, val bgMs: Long, val edMs: Long, val kpi: List<String> = emptyList())

    /** A scoring rule ("project"): first-level kpi names, each with its second-level kpi names. */
    class Rule(val project: String, val levels: List<Pair<String, List<String>>>)

    /** A published app version for one platform; apk is what adminAppDownload serves. */
    class Release(val versionCode: Int, val version: String, val content: String, val apk: ByteArray)

    private val all = LinkedHashMap<String, Record>()
    private var nextId = 1
    private val pins = HashMap<String, MutableList<String>>()
    val releases = HashMap<String, Release>()

    /** Whether viewer may see the records of user ownerId. Own records always; Sharing widens it. */
    var mayRead: (viewer: Account, ownerId: String) -> Boolean = { viewer, ownerId -> viewer.id == ownerId }

    @Synchronized fun of(userId: String): List<Record> = all.values.filter { it.owner == userId }

    @Synchronized fun find(recordId: String): Record? = all[recordId]

    @Synchronized fun byFile(userId: String, fileName: String): Record? = of(userId).firstOrNull { it.fileName == fileName }

    @Synchronized fun create(owner: String, fileName: String, startTime: Long, projectId: String = ""): Record =
        Record((nextId++).toString(), owner, fileName, startTime, projectId).also { all[it.id] = it }

    /** The uploaded audio: served at oss_path; a WAV header gives the duration. */
    @Synchronized fun storeFile(record: Record, name: String, bytes: ByteArray) {
        record.audio = bytes
        record.ossPath = "${backend.root}records/${record.id}/$name"
        wavSeconds(bytes)?.let { record.seconds = it }
        record.status = UPLOADED
    }

    @Synchronized fun startAnalysis(record: Record) {
        record.status = ANALYSING
    }

    /** The analysis result: the transcript, the rule it was scored by, and the score (by default the kpi hit rate). */
    @Synchronized fun finishAnalysis(record: Record, rule: Rule, parts: List<Part>, totalScore: Double? = null) {
        record.rule = rule
        record.parts = parts
        record.totalScore = totalScore ?: hitRate(rule.levels.flatMap { it.second }, parts).toDouble()
        record.status = ANALYSED
    }

    @Synchronized fun failAnalysis(record: Record) {
        record.status = FAILED
    }

    /** Publishes a version; appVersion answers with it and adminAppDownload serves its apk. */
    @Synchronized fun publish(type: String, versionCode: Int, version: String, content: String, apk: ByteArray) {
        releases[type] = Release(versionCode, version, content, apk)
    }

    init {
        route("record/found") { call -> events(call, "start_time") }
        route("record/end") { call -> events(call, "end_time") }
        route("record/list") { call -> list(call) }
        route("record/detail") { call -> detail(call) }
        route("record/rechristen") { call ->
            val record = own(call) ?: return@route Reply.fail(404, "录音不存在")
            val name = call["file_name"].trim()
            if (name.isEmpty()) return@route Reply.fail(1, "录音名称不能为空")
            record.showName = name
            Reply.ok()
        }
        route("record/dealer") { call ->
            val record = own(call) ?: return@route Reply.fail(404, "录音不存在")
            all.remove(record.id)
            Reply.ok()
        }
        route("record/stafflist") { call -> staff(call) }
        route("appVersion") { call ->
            val release = releases[call["type"]] ?: return@route Reply.fail(404, "暂无版本信息")
            Reply.ok(JSONObject().fluentPut("versionCode", release.versionCode).fluentPut("version", release.version)
                .fluentPut("updateContent", release.content))
        }
        route("adminAppDownload") { _ ->
            val release = releases["android"] ?: return@route Reply.fail(404, "暂无版本信息")
            Reply.bytes(release.apk, "application/vnd.android.package-archive")
        }
        // The share menu of the details (DevicePopWindow): data.url is the link or file to share.
        route("record/shareLink") { call -> share(call) { it.ossPath } }
        route("record/shareFile") { call -> share(call) { it.ossPath } }
        route("record/recordShareFileDocOrTxt") { call -> share(call) { "${it.ossPath.substringBeforeLast('/')}/$TRANSCRIPT" } }
        backend.rawRoute("/records/") { call -> synchronized(this) {
            val record = find(call.path.removePrefix("/records/").substringBefore('/'))
            val audio = record?.audio
            when {
                audio == null -> Reply(404, "not found".toByteArray(), "text/plain")
                call.path.endsWith("/$TRANSCRIPT") -> Reply.bytes(
                    record.parts.joinToString("\n") { "${it.staff}: ${it.content}" }.toByteArray(), "text/plain;charset=utf-8")
                !record.ossPath.endsWith(call.path) -> Reply(404, "not found".toByteArray(), "text/plain")
                else -> Reply.bytes(audio, "audio/wav")
            }
        } }
    }

    /** Handlers run on the server's threads: one at a time over this module's state. */
    private fun route(path: String, handler: (Call) -> Reply) = backend.route(path) { call -> synchronized(this) { handler(call) } }

    /** The caller's own record named by record_id. */
    private fun own(call: Call): Record? {
        val user = call.user
        return find(call["record_id"])?.takeIf { it.owner == user.id }
    }

    /** A share of an uploaded record the caller may read: record_id. */
    private fun share(call: Call, url: (Record) -> String): Reply {
        val user = call.user
        val record = find(call["record_id"])?.takeIf { mayRead(user, it.owner) && it.audio != null }
            ?: return Reply.fail(404, "录音不存在")
        return Reply.ok(JSONObject().fluentPut("url", url(record)))
    }

    /** record/found and record/end: file_info = [{file_name, start_time | end_time, project_id}]. */
    private fun events(call: Call, timeKey: String): Reply {
        val user = call.user
        val entries = try {
            JSON.parseArray(call["file_info"])
        } catch (e: Exception) {
            null
        }
        if (entries == null || entries.isEmpty()) return Reply.fail(1, "录音信息有误")
        for (i in entries.indices) {
            val entry = entries.getJSONObject(i)
            val name = entry.getString("file_name").orEmpty()
            val time = entry.getString(timeKey)?.toLongOrNull()
            if (name.isEmpty() || time == null) return Reply.fail(1, "录音信息有误")
            if (timeKey == "end_time" && byFile(user.id, name) == null) return Reply.fail(404, "录音不存在")
        }
        for (i in entries.indices) {
            val entry = entries.getJSONObject(i)
            val name = entry.getString("file_name")
            val time = entry.getString(timeKey).toLong()
            val project = entry.getString("project_id").orEmpty()
            val record = byFile(user.id, name)
            if (timeKey == "end_time") record!!.endTime = time
            else if (record == null) create(user.id, name, time, project)
            else {
                record.startTime = time
                record.projectId = project
            }
        }
        return Reply.ok()
    }

    /** record/list: user_id ("" = own), field (start_time | file_time | file_size), sort (asc | desc). */
    private fun list(call: Call): Reply {
        val user = call.user
        val ownerId = call["user_id"].ifEmpty { user.id }
        if (!mayRead(user, ownerId)) return Reply.fail(403, "无权查看该用户的录音")
        val key: (Record) -> Long = when (call["field"]) {
            "file_time" -> { r -> (r.fileTime ?: 0).toLong() }
            "file_size" -> { r -> (r.audio?.size ?: 0).toLong() }
            else -> { r -> r.startTime }
        }
        val sorted = if (call["sort"] == "asc") of(ownerId).sortedBy(key) else of(ownerId).sortedByDescending(key)
        return Reply.ok(JSONArray(sorted.map { row(it) }))
    }

    private fun row(r: Record) = JSONObject()
        .fluentPut("record_id", r.id)
        .fluentPut("file_name", r.fileName)
        .fluentPut("file_show_name", r.showName)
        .fluentPut("start_time", r.startTime.toString())
        .fluentPut("file_time", r.fileTime ?: "")
        .fluentPut("file_size", r.audio?.size ?: 0)
        .fluentPut("status_en", r.status)
        .fluentPut("status", STATUS_TEXT[r.status])
        .fluentPut("oss_path", r.ossPath)
        .fluentPut("project_id", r.projectId)
        .fluentPut("project_name", r.rule?.project.orEmpty())
        .fluentPut("total_score", r.totalScore?.let { score(it) })

    /** record/detail: user_id (the owner), record_id. */
    private fun detail(call: Call): Reply {
        val user = call.user
        val ownerId = call["user_id"].ifEmpty { user.id }
        if (!mayRead(user, ownerId)) return Reply.fail(403, "无权查看该用户的录音")
        val record = find(call["record_id"])?.takeIf { it.owner == ownerId } ?: return Reply.fail(404, "录音不存在")
        val base = JSONObject().fluentPut("file_name", record.fileName).fluentPut("file_show_name", record.showName)
            .fluentPut("start_time", record.startTime.toString()).fluentPut("project_name", record.rule?.project.orEmpty())
            .fluentPut("status_en", record.status)
        val real = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        val parts = JSONArray(record.parts.map {
            JSONObject().fluentPut("staff", it.staff).fluentPut("content", it.content)
                .fluentPut("real_bg_time", real.format(Date(record.startTime + it.bgMs)))
                .fluentPut("bg_time", clock(it.bgMs)).fluentPut("ed_time", clock(it.edMs))
                .fluentPut("kpi", JSONArray(it.kpi))
        })
        val data = JSONObject().fluentPut("record_base", base).fluentPut("record_part", parts)
        val rule = record.rule
        if (record.status == ANALYSED && rule != null) data["record_kpi"] = kpi(rule, record)
        return Reply.ok(data)
    }

    /** The result dialog's figures, counted from the transcript's kpi hits against the rule. */
    private fun kpi(rule: Rule, record: Record): JSONObject {
        val hits = { name: String -> record.parts.count { name in it.kpi } }
        val levels = JSONArray(rule.levels.map { (first, seconds) ->
            JSONObject().fluentPut("first_level_kpi_name", first)
                .fluentPut("hit_kpi_count", seconds.sumOf(hits))
                .fluentPut("hit_rate", hitRate(seconds, record.parts))
                .fluentPut("children", JSONArray(seconds.map {
                    JSONObject().fluentPut("second_level_kpi_name", it).fluentPut("hit_kpi_count", hits(it))
                }))
        })
        val total = record.totalScore ?: 0.0
        return JSONObject().fluentPut("total_score", score(total))
            .fluentPut("hit_kpi_count", rule.levels.flatMap { it.second }.sumOf(hits))
            .fluentPut("hit_rate", hitRate(rule.levels.flatMap { it.second }, record.parts))
            .fluentPut("serve_rate", when {
                total >= 90 -> "优秀"
                total >= 75 -> "良好"
                total >= 60 -> "合格"
                else -> "待提升"
            })
            .fluentPut("kpi_arr", levels)
    }

    /**
     * record/stafflist: the users whose records the caller may read (the caller first), pinned
     * ones on top, newest pin first. user_id + type pins ("1") or unpins ("2") one of them first.
     */
    private fun staff(call: Call): Reply {
        val user = call.user
        val visible = backend.users.values.filter { it.id == user.id || mayRead(user, it.id) }
            .sortedBy { if (it.id == user.id) 0 else 1 }
        val pinned = pins.getOrPut(user.id) { ArrayList() }
        if (call["user_id"].isNotEmpty() || call["type"].isNotEmpty()) {
            val target = call["user_id"]
            if (visible.none { it.id == target }) return Reply.fail(404, "用户不存在")
            when (call["type"]) {
                "1" -> if (target !in pinned) pinned.add(0, target)
                "2" -> pinned.remove(target)
                else -> return Reply.fail(1, "操作类型有误")
            }
        }
        val ordered = visible.filter { it.id in pinned }.sortedBy { pinned.indexOf(it.id) } + visible.filter { it.id !in pinned }
        return Reply.ok(JSONArray(ordered.map { account ->
            val analysed = of(account.id).filter { it.status == ANALYSED }
            JSONObject().fluentPut("user_id", account.id)
                .fluentPut("name", account.fields.getString("name") ?: account.phone)
                .fluentPut("portrait", account.fields.getString("portrait").orEmpty())
                .fluentPut("project_name", analysed.maxByOrNull { it.startTime }?.rule?.project.orEmpty())
                .fluentPut("score", score(if (analysed.isEmpty()) 0.0 else analysed.map { it.totalScore ?: 0.0 }.average()))
                .fluentPut("is_me", if (account.id == user.id) "1" else "2")
                .fluentPut("is_top", if (account.id in pinned) "1" else "2")
        }))
    }

    companion object {
        const val TRANSCRIPT = "transcript.txt"
        const val NOT_UPLOADED = 0
        const val UPLOADED = 1
        const val ANALYSING = 2
        const val ANALYSED = 3
        const val FAILED = 4
        val STATUS_TEXT = listOf("未上传", "已上传", "处理中", "已分析", "分析失败")

        /** Percent (0-100) of the kpi names that at least one part hits. */
        fun hitRate(names: List<String>, parts: List<Part>): Int =
            if (names.isEmpty()) 0 else names.count { name -> parts.any { name in it.kpi } } * 100 / names.size

        /** 88.0 -> "88", 87.5 -> "87.5". */
        fun score(value: Double): String =
            if (value == Math.floor(value)) value.toLong().toString() else "%.1f".format(Locale.US, value)

        /** ms into the recording as H:MM:SS.fff, the form the transcript's times take. */
        fun clock(ms: Long) = "%d:%02d:%02d.%03d".format(Locale.US, ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000)

        /** Length of a PCM WAV file in whole seconds (null if it is no such file). */
        fun wavSeconds(bytes: ByteArray): Int? {
            if (bytes.size < 44 || String(bytes, 0, 4) != "RIFF" || String(bytes, 8, 4) != "WAVE") return null
            val int = { at: Int -> (0..3).sumOf { (bytes[at + it].toInt() and 0xff) shl (8 * it) } }
            val byteRate = int(28)
            return if (byteRate <= 0) null else ((bytes.size - 44) / byteRate)
        }
    }
}
