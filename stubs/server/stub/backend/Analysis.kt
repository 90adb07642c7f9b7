package stub.backend

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The backend replacement's upload (token, stored files) and analysis of recordings, the personal data charts.
 *
 * Upload: record/token hands out STS-like credentials; the app's OSS SDK PUTs the file to the OSS
 * stand-in served here (path style: PUT /<bucket>/<key>, signed with those credentials); record/getFilePath
 * gives the key's folder; record/upload names the stored object and the record, which then holds the
 * file ([Records.storeFile]). Analysis: record/analysisDetails offers the languages and the scoring rules
 * (Profile's rule list: industries and their projects); record/analysis spends the user's bought analysis
 * time (Profile) and starts it, and after [finishAfterMs] the record is finished with a result computed
 * from its WAV and the chosen rule ([finish]). Charts: record/allDatas and record/linkScoreData sum up
 * a user's analysed records of a period.
 */
class Analysis(private val backend: Backend) {

    /** STS-like credentials, valid until expires, for the user who asked for them. */
    class Credentials(val keyId: String, val secret: String, val token: String, val userId: String, val expires: Instant)

    /** An object in the OSS stand-in and the user whose credentials put it. */
    class Stored(val owner: String, val bytes: ByteArray)

    /** An analysis under way: the rule it scores by and the language chosen. */
    class Job(val rule: Records.Rule, val language: String)

    /** The buckets the OSS stand-in holds: the app's own (Http.kt's bucket). */
    val buckets = listOf("nice2021", "testnice")

    /** The languages record/analysisDetails offers (id = position + 1); the first is the default. */
    val languages = listOf("普通话", "粤语", "英语")

    /** How long an analysis runs before [finish] ends it on its own. */
    @Volatile var finishAfterMs = 2000L

    private val credentials = HashMap<String, Credentials>()
    private val objects = HashMap<String, Stored>()
    private val jobs = HashMap<String, Job>()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "analysis").apply { isDaemon = true } }

    init {
        route("record/token") { call ->
            val user = call.user
            val key = Credentials("STS." + random(), random() + random(), Base64.getEncoder().encodeToString((random() + random()).toByteArray()),
                user.id, Instant.now().plusSeconds(3600))
            credentials[key.keyId] = key
            Reply.ok(JSONObject().fluentPut("accessKeyId", key.keyId).fluentPut("accessKeySecret", key.secret)
                .fluentPut("securityToken", key.token).fluentPut("expiration", key.expires.toString()))
        }
        route("record/getFilePath") { call -> Reply.ok(JSONObject().fluentPut("file_path", "audio/${call.user.id}/")) }
        route("record/upload") { call -> upload(call) }
        route("record/analysisDetails") { call -> details(call) }
        route("record/analysis") { call -> analyse(call) }
        route("record/allDatas") { call -> readable(call) { Reply.ok(summary(it)) } }
        route("record/linkScoreData") { call -> readable(call) { Reply.ok(byProject(it)) } }
        buckets.forEach { bucket -> backend.rawRoute("/$bucket/") { call -> synchronized(this) { put(call) } } }
    }

    /** Handlers run on the server's threads: one at a time over this module's state. */
    private fun route(path: String, handler: (Call) -> Reply) = backend.route(path) { call -> synchronized(this) { handler(call) } }

    private fun random() = UUID.randomUUID().toString().replace("-", "")

    // ---- the OSS stand-in

    /** PUT /<bucket>/<key>: "Authorization: OSS <keyId>:<base64 HMAC-SHA1 of the request>" and the STS token. */
    private fun put(call: Call): Reply {
        if (call.method != "PUT") return ossError(405, "MethodNotAllowed", "只支持上传")
        val auth = call.headers.getFirst("Authorization").orEmpty()
        val key = credentials[auth.removePrefix("OSS ").substringBefore(':')]
        if (key == null || call.headers.getFirst("x-oss-security-token") != key.token) return ossError(403, "InvalidAccessKeyId", "凭证无效")
        if (Instant.now().isAfter(key.expires)) return ossError(403, "SecurityTokenExpired", "凭证已过期")
        val ossHeaders = call.headers.entries.filter { it.key.lowercase().startsWith("x-oss-") }
            .map { it.key.lowercase() to it.value.first() }.sortedBy { it.first }.joinToString("") { "${it.first}:${it.second}\n" }
        val text = listOf("PUT", call.headers.getFirst("Content-MD5").orEmpty(), call.headers.getFirst("Content-Type").orEmpty(),
            call.headers.getFirst("Date").orEmpty()).joinToString("\n") + "\n" + ossHeaders + call.path
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key.secret.toByteArray(), "HmacSHA1")) }
        if (auth.substringAfter(':') != Base64.getEncoder().encodeToString(mac.doFinal(text.toByteArray()))) {
            return ossError(403, "SignatureDoesNotMatch", "签名不符")
        }
        objects[call.path.removePrefix("/")] = Stored(key.userId, call.body)
        val md5 = MessageDigest.getInstance("MD5").digest(call.body).joinToString("") { "%02X".format(it) }
        return Reply(200, ByteArray(0), "text/plain", mapOf("ETag" to "\"$md5\"", "x-oss-request-id" to random(),
            "x-oss-hash-crc64ecma" to java.lang.Long.toUnsignedString(crc64(call.body))))
    }

    private fun ossError(status: Int, code: String, message: String) = Reply(status,
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>$code</Code><Message>$message</Message><RequestId>${random()}</RequestId></Error>"
            .toByteArray(), "application/xml")

    /** CRC-64/XZ (ECMA-182, reflected), the checksum OSS answers with and the SDK compares. */
    private fun crc64(bytes: ByteArray): Long {
        var crc = -1L
        for (b in bytes) {
            crc = crc xor (b.toLong() and 0xff)
            repeat(8) { crc = if (crc and 1L != 0L) (crc ushr 1) xor -0x3693a86a2878f0beL else crc ushr 1 }
        }
        return crc.inv()
    }

    /**
     * record/upload: file_info = {file_name (the record's), oss_path "https://<bucket>.<host>/<key>", time, size}.
     * The object must have been put with the caller's credentials.
     */
    private fun upload(call: Call): Reply {
        val user = call.user
        val info = try {
            JSON.parseObject(call["file_info"])
        } catch (e: Exception) {
            null
        } ?: return Reply.fail(1, "文件信息有误")
        val record = backend.records.byFile(user.id, info.getString("file_name").orEmpty()) ?: return Reply.fail(404, "录音不存在")
        if (record.status != Records.NOT_UPLOADED) return Reply.fail(1, "文件名已存在")
        val url = info.getString("oss_path").orEmpty().substringAfter("://")
        val stored = objects[url.substringBefore('.') + url.substring(url.indexOf('/').coerceAtLeast(0))]
        if (stored == null || stored.owner != user.id) return Reply.fail(1, "文件未上传到存储")
        backend.records.storeFile(record, url.substringAfterLast('/'), stored.bytes)
        return Reply.ok()
    }

    // ---- analysis

    /** The caller's record named by record_id. */
    private fun own(call: Call): Records.Record? {
        val user = call.user
        return backend.records.find(call["record_id"])?.takeIf { it.owner == user.id }
    }

    /** Profile's rule list as (industry name, [(project name, rule)]), industry_id and project_id counting from 1 in that order. */
    private fun rules(): List<Pair<String, List<Records.Rule>>> = synchronized(backend.profile) {
        backend.profile.rules.map { it as JSONObject }.map { industry ->
            industry.getString("industry_name") to industry.getJSONArray("project").map { it as JSONObject }.map { project ->
                Records.Rule(project.getString("project_name"), project.getJSONArray("model").map { it as JSONObject }.map { model ->
                    model.getString("model_name") to model.getJSONArray("second_level").map { (it as JSONObject).getString("kpi_name") }
                })
            }
        }
    }

    /** record/analysisDetails: the record's base data, the languages and the industries with their projects. */
    private fun details(call: Call): Reply {
        val record = own(call) ?: return Reply.fail(404, "录音不存在")
        if (record.audio == null) return Reply.fail(1, "录音未上传")
        var projectId = 0
        val linkage = JSONArray(rules().mapIndexed { i, (industry, projects) ->
            JSONObject().fluentPut("industry_id", i + 1).fluentPut("industry_name", industry)
                .fluentPut("project", JSONArray(projects.map { JSONObject().fluentPut("project_id", ++projectId).fluentPut("project_name", it.project) }))
        })
        return Reply.ok(JSONObject()
            .fluentPut("record_base_data", JSONObject().fluentPut("file_show_name", record.showName)
                .fluentPut("file_time", record.fileTime ?: 0).fluentPut("start_time", record.startTime.toString()))
            .fluentPut("language", JSONArray(languages.mapIndexed { i, name -> JSONObject().fluentPut("id", i + 1).fluentPut("name", name) }))
            .fluentPut("linkage", linkage))
    }

    /**
     * record/analysis: record_id, language_id, industry_id, project_id ("" = the default: the industry's first
     * project, the first industry). The recording's length is spent from the user's bought analysis time
     * (Profile); with too little left it is refused. Starts the analysis; it finishes after [finishAfterMs].
     */
    private fun analyse(call: Call): Reply {
        val user = call.user
        val record = own(call) ?: return Reply.fail(404, "录音不存在")
        when (record.status) {
            Records.NOT_UPLOADED -> return Reply.fail(1, "录音未上传")
            Records.ANALYSING -> return Reply.fail(1, "录音正在分析中")
            Records.ANALYSED -> return Reply.fail(1, "录音已分析")
        }
        val language = languages.getOrNull((call["language_id"].toIntOrNull() ?: 1) - 1) ?: return Reply.fail(1, "语言不存在")
        val rules = rules()
        val industry = rules.getOrNull((call["industry_id"].toIntOrNull() ?: 1) - 1) ?: return Reply.fail(1, "行业不存在")
        val rule = call["project_id"].toIntOrNull()?.let { id -> rules.flatMap { it.second }.getOrNull(id - 1) ?: return Reply.fail(1, "码框不存在") }
            ?: industry.second.firstOrNull() ?: return Reply.fail(1, "该行业暂无码框")
        if (!backend.profile.spend(user, (record.fileTime ?: 0).toLong(), "${record.showName}（${rule.project}）")) {
            return Reply.fail(2, "分析时长不足，请先购买分析时长")
        }
        backend.records.startAnalysis(record)
        jobs[record.id] = Job(rule, language)
        timer.schedule({ finish(record.id) }, finishAfterMs, TimeUnit.MILLISECONDS)
        return Reply.ok()
    }

    /**
     * Ends the analysis of a record now (the timer calls it; a test may too). The stand-in's result: the
     * WAV's stretches of sound are the transcript lines, the staff speaking in turns (advisor first); the
     * advisor's n-th line hits the rule's n-th indicator, so a fuller talk covers more of the rule. A file
     * that is no 16-bit PCM WAV, or holds no sound, fails the analysis.
     */
    fun finish(recordId: String) = synchronized(this) {
        val job = jobs.remove(recordId) ?: return@synchronized
        val record = backend.records.find(recordId) ?: return@synchronized
        val lines = record.audio?.let { voiced(it) }
        if (lines.isNullOrEmpty()) return@synchronized backend.records.failAnalysis(record)
        val kpis = job.rule.levels.flatMap { it.second }
        var advisorLines = 0
        val parts = lines.mapIndexed { i, (from, to) ->
            val staff = if (i % 2 == 0) "advisor" else "customer"
            val kpi = if (staff == "advisor") listOfNotNull(kpis.getOrNull(advisorLines++)) else emptyList()
            Records.Part(staff, "（${job.language}，第${i + 1}段，${"%.1f".format((to - from) / 1000.0)}秒）", from, to, kpi)
        }
        backend.records.finishAnalysis(record, job.rule, parts)
    }

    /** The stretches of sound in a 16-bit PCM WAV, as (from, to) ms: 100 ms frames louder than a fifth of the loudest. */
    private fun voiced(wav: ByteArray): List<Pair<Long, Long>>? {
        if (Records.wavSeconds(wav) == null) return null
        val buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        val channels = buffer.getShort(22).toInt()
        val rate = buffer.getInt(24)
        if (buffer.getShort(34).toInt() != 16 || channels < 1 || rate < 10) return null
        val frame = rate / 10
        val samples = (wav.size - 44) / (2 * channels)
        val loudness = (0 until samples / frame).map { f ->
            Math.sqrt((0 until frame).sumOf { s -> buffer.getShort(44 + ((f * frame + s) * channels) * 2).toDouble().let { it * it } } / frame)
        }
        val threshold = maxOf(300.0, (loudness.maxOrNull() ?: 0.0) / 5)
        val lines = ArrayList<Pair<Long, Long>>()
        loudness.forEachIndexed { f, level ->
            if (level < threshold) return@forEachIndexed
            val last = lines.lastOrNull()
            // A pause shorter than 300 ms stays within the line.
            if (last != null && f * 100L - last.second < 300) lines[lines.size - 1] = last.first to (f + 1) * 100L
            else lines += f * 100L to (f + 1) * 100L
        }
        return lines
    }

    // ---- the personal data charts

    /** user_id ("" = the caller; another user needs Records' mayRead) and type: the analysed records of the period. */
    private fun readable(call: Call, answer: (List<Records.Record>) -> Reply): Reply {
        val user = call.user
        val ownerId = call["user_id"].ifEmpty { user.id }
        if (!backend.records.mayRead(user, ownerId)) return Reply.fail(403, "无权查看该用户的数据")
        val today = LocalDate.now()
        val (from, until) = when (call["type"]) {
            "1" -> today.minusDays(1) to today
            "3" -> today to today.plusDays(1)
            "4" -> LocalDate.MIN to LocalDate.MAX
            else -> today.minusDays(6) to today.plusDays(1)
        }
        val records = backend.records.of(ownerId).filter { it.status == Records.ANALYSED && day(it) >= from && day(it) < until }
        return answer(records.sortedByDescending { it.startTime })
    }

    private fun day(record: Records.Record) = Instant.ofEpochMilli(record.startTime).atZone(ZoneId.systemDefault()).toLocalDate()

    /** Score, level, count, days, total time ("<h>小时<mm>分钟") and mean time (minutes) of some records. */
    private fun summary(records: List<Records.Record>): JSONObject {
        val score = if (records.isEmpty()) 0.0 else records.map { it.totalScore ?: 0.0 }.average()
        val seconds = records.sumOf { it.fileTime ?: 0 }
        return JSONObject().fluentPut("record_kpi_score", Records.score(Math.round(score * 10) / 10.0))
            .fluentPut("record_kpi_status", when {
                records.isEmpty() -> "暂无"
                score >= 90 -> "优秀"
                score >= 75 -> "良好"
                score >= 60 -> "合格"
                else -> "待提升"
            })
            .fluentPut("record_count", records.size.toString())
            .fluentPut("day_count", records.map { day(it) }.distinct().size.toString())
            .fluentPut("record_time", "%d小时%02d分钟".format(seconds / 3600, seconds % 3600 / 60))
            .fluentPut("record_time_avg", (if (records.isEmpty()) 0 else seconds / records.size / 60).toString())
    }

    /**
     * Per scoring rule (project), newest first: left = the summary of its records, right = its models, each with
     * the mean hit rate of its indicators and per indicator the share of records that hit it. DataFragment reads
     * that; PersonalDataActivity reads the same list as models (model_name, model_score, kpi), so each project
     * also carries its name, score and its models as those.
     */
    private fun byProject(records: List<Records.Record>) = JSONArray(records.groupBy { it.rule!!.project }.map { (project, group) ->
        val percent = { kpi: String -> Records.score(Math.round(group.count { r -> r.parts.any { kpi in it.kpi } } * 1000.0 / group.size) / 10.0) }
        val models = group.first().rule!!.levels.map { (model, kpis) ->
            val score = Records.score(Math.round(group.map { r -> Records.hitRate(kpis, r.parts) }.average() * 10) / 10.0)
            JSONObject().fluentPut("model_name", model).fluentPut("model_score", score)
                .fluentPut("kpi", JSONArray(kpis.map { JSONObject().fluentPut("kpi_name", it).fluentPut("kpi_score", percent(it)) }))
        }
        val left = summary(group)
        JSONObject().fluentPut("project_name", project).fluentPut("left", left).fluentPut("right", JSONArray(models))
            .fluentPut("model_name", project).fluentPut("model_score", left.getString("record_kpi_score"))
            .fluentPut("kpi", JSONArray(models.map { JSONObject().fluentPut("kpi_name", it["model_name"]).fluentPut("kpi_score", it["model_score"]) }))
    })
}
