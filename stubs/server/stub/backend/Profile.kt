package stub.backend

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO

/**
 * The backend replacement's user profile, purchases, records, scoring rules, logout and account cancel.
 *
 * Analysis time comes only from what a user bought and paid for: a recharge card adds hours that
 * last until used; an analysis package gives hours each calendar month until it ends. Payment is a
 * billing service that can't be had here: orders stay unpaid; only the tests mark one paid.
 */
class Profile(private val backend: Backend) {

    class Card(val id: String, val name: String, val price: String, val seconds: Long)
    class Option(val id: String, val name: String, val price: String, val months: Long)
    class Package(val name: String, val monthlySeconds: Long, val options: List<Option>)

    /** What the shop sells (pay/list). */
    val cards = listOf(
        Card("1", "10小时分析卡", "100.00", 10 * 3600L),
        Card("2", "30小时分析卡", "280.00", 30 * 3600L),
        Card("3", "100小时分析卡", "880.00", 100 * 3600L)
    )
    val packages = listOf(
        Package("基础分析包", 20 * 3600L, listOf(Option("11", "月度", "68.00", 1), Option("12", "季度", "188.00", 3))),
        Package("专业分析包", 60 * 3600L, listOf(Option("21", "月度", "168.00", 1), Option("22", "年度", "1688.00", 12)))
    )

    class Order(
        val no: String, val userId: String, val type: String, val goodId: String, val payType: String,
        val name: String, val price: String, val created: LocalDateTime
    ) {
        var status = UNPAID
        var paidAt: LocalDateTime? = null
    }

    /** Analysis time spent: from a package order's month (source = order no) or from the card balance (""). */
    class Use(val userId: String, val seconds: Long, val at: LocalDateTime, val content: String, val source: String)

    private val orders = LinkedHashMap<String, Order>()
    private val uses = ArrayList<Use>()
    private val portraits = HashMap<String, ByteArray>()
    private val signKey = UUID.randomUUID().toString()

    /** The scoring rules (rule/list): industries, their projects and the projects' indicator groups. */
    val rules = JSONArray().apply {
        add(industry("汽车销售", "到店接待" to listOf("开场问候" to listOf("主动问候", "自我介绍"), "需求了解" to listOf("预算询问", "用途询问", "家庭情况")),
            "试乘试驾" to listOf("安全说明" to listOf("路线讲解", "驾驶提醒"))))
        add(industry("房产销售", "案场接待" to listOf("项目介绍" to listOf("区位讲解", "户型讲解"), "逼定成交" to listOf("优惠说明", "促成签约"))))
        add(industry("零售门店", "门店导购" to listOf("商品推荐" to listOf("卖点介绍", "搭配建议", "会员邀请"))))
    }

    init {
        backend.route("user/information") { call -> locked { information(call.user) } }
        backend.route("user/inforsave") { call -> locked { save(call) } }
        backend.route("pay/cover") { call -> locked { call.user; cover() } }
        backend.route("pay/list") { call -> locked { call.user; goods(call["good_type"]) } }
        backend.route("pay/and/ordernum") { call -> locked { order(call) } }
        backend.route("pay/orderStatus") { call -> locked { status(call) } }
        backend.route("pay/orderCancel") { call -> locked { cancel(call) } }
        backend.route("user/mynote") { call -> locked { Reply.ok(byDate(notes(call.user))) } }
        backend.route("user/recharge_note") { call -> locked { Reply.ok(byDate(recharges(call.user))) } }
        backend.route("rule/list") { call -> locked { call.user; ruleList(call) } }
        backend.route("logout") { call -> locked { call.user; backend.sessions.remove(call.session); Reply.ok() } }
        backend.route("user_off") { call -> locked { userOff(call.user) } }
        backend.rawRoute("/profile/") { call -> locked { file(call.path) } }
    }

    private fun locked(block: () -> Reply): Reply = synchronized(this) { block() }

    // ---- profile

    private fun information(user: Account): Reply {
        val now = LocalDateTime.now()
        val list = JSONArray()
        var packageSeconds = 0L
        for (order in activePackages(user, now)) {
            val left = packageLeft(order, now)
            packageSeconds += left
            list.add(JSONObject().fluentPut("pak_ana_name", order.name).fluentPut("remain_time", hms(left))
                .fluentPut("pak_effect_end_time", DAY.format(effectEnd(order))))
        }
        val cardSeconds = cardLeft(user)
        val data = JSONObject()
            .fluentPut("user_id", user.id)
            .fluentPut("name", user.fields.getString("name").orEmpty())
            .fluentPut("phone", user.phone)
            .fluentPut("signature", user.fields.getString("signature").orEmpty())
            .fluentPut("portrait", user.fields.getString("portrait").orEmpty())
            .fluentPut("key", QR_KEY)
            .fluentPut("qrcode", "${backend.root}profile/qrcode/${user.id}.png")
            .fluentPut("remain_time", hms(cardSeconds))
            .fluentPut("analyst_time", (cardSeconds + packageSeconds) / 60)
            .fluentPut("ana_remain_time_list", list)
        user.fields.getJSONObject("use_project")?.let { data["use_project"] = it }
        return Reply.ok(data)
    }

    private fun save(call: Call): Reply {
        val user = call.user
        when {
            call.params.containsKey("name") -> {
                val name = call["name"].trim()
                if (name.isEmpty()) return Reply.fail(1, "昵称不能为空")
                if (name.length > 10) return Reply.fail(1, "昵称不能超过10个字")
                user.fields["name"] = name
            }
            call.params.containsKey("signature") -> {
                if (call["signature"].length > 30) return Reply.fail(1, "个性签名不能超过30个字")
                user.fields["signature"] = call["signature"]
            }
            call.params.containsKey("portrait") -> {
                val bytes = try {
                    Base64.getMimeDecoder().decode(call["portrait"])
                } catch (e: IllegalArgumentException) {
                    return Reply.fail(1, "头像格式错误")
                }
                if (ImageIO.read(ByteArrayInputStream(bytes)) == null) return Reply.fail(1, "头像格式错误")
                val version = bytes.md5().take(12)
                portraits["${user.id}/$version"] = bytes
                user.fields["portrait"] = "${backend.root}profile/portrait/${user.id}/$version.jpg"
            }
            else -> return Reply.fail(1, "没有要修改的信息")
        }
        return Reply.ok()
    }

    private fun userOff(user: Account): Reply {
        backend.users.remove(user.phone)
        backend.sessions.values.removeAll { it == user.phone }
        return Reply.ok(message = "账号已注销")
    }

    private fun file(path: String): Reply {
        val rest = path.removePrefix("/profile/")
        return when {
            rest.startsWith("qrcode/") -> {
                val id = rest.removePrefix("qrcode/").removeSuffix(".png")
                if (backend.users.values.none { it.id == id }) return Reply(404, ByteArray(0))
                val text = JSONObject().fluentPut("key", QR_KEY).fluentPut("user_id", id).toJSONString()
                val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400, mapOf(EncodeHintType.MARGIN to 1))
                val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
                for (x in 0 until matrix.width) for (y in 0 until matrix.height)
                    image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
                Reply.bytes(image.png(), "image/png")
            }
            rest.startsWith("portrait/") ->
                portraits[rest.removePrefix("portrait/").removeSuffix(".jpg")]?.let { Reply.bytes(it, "image/jpeg") }
                    ?: Reply(404, ByteArray(0))
            rest == "cover/car.png" -> Reply.bytes(banner(0x2F80ED), "image/png")
            rest == "cover/analyse.png" -> Reply.bytes(banner(0x27AE60), "image/png")
            else -> Reply(404, ByteArray(0))
        }
    }

    // ---- purchases

    private fun cover(): Reply {
        val cardText = cards.joinToString("") { "<li>${it.name}：¥${it.price}</li>" }
        val packageText = packages.joinToString("") { p ->
            "<li>${p.name}（每月${p.monthlySeconds / 3600}小时）：" +
                p.options.joinToString("，") { "${it.name}¥${it.price}" } + "</li>"
        }
        return Reply.ok(
            JSONObject()
                .fluentPut("car", JSONObject().fluentPut("picture", "${backend.root}profile/cover/car.png")
                    .fluentPut("content", "<h3>充值卡</h3><p>购买后增加分析时长，用完为止。</p><ul>$cardText</ul>"))
                .fluentPut("analyse", JSONObject().fluentPut("picture", "${backend.root}profile/cover/analyse.png")
                    .fluentPut("content", "<h3>录音分析包</h3><p>有效期内每月获得分析时长，当月有效。</p><ul>$packageText</ul>"))
        )
    }

    private fun goods(goodType: String): Reply = when (goodType) {
        "1" -> Reply.ok(JSONArray(cards.map {
            JSONObject().fluentPut("id", it.id).fluentPut("name", it.name).fluentPut("price", it.price)
        }))
        "2" -> Reply.ok(JSONArray(packages.map { p ->
            JSONObject().fluentPut("name", p.name).fluentPut("introduce", "每月${p.monthlySeconds / 3600}小时录音分析")
                .fluentPut("children", JSONArray(p.options.map {
                    JSONObject().fluentPut("pck_id", it.id).fluentPut("pak_name", it.name).fluentPut("price", it.price)
                }))
        }))
        else -> Reply.fail(1, "商品类型错误")
    }

    private fun order(call: Call): Reply {
        val payType = call["pay_type"]
        if (payType != "wechat" && payType != "aliyun") return Reply.fail(1, "不支持的支付方式")
        val order = newOrder(call.user, call["type"], call["pak_id"], payType) ?: return Reply.fail(1, "商品不存在")
        val no = order.no
        val now = order.created
        val orderStr: Any = if (payType == "aliyun") {
            val biz = JSONObject().fluentPut("out_trade_no", no).fluentPut("total_amount", order.price)
                .fluentPut("subject", order.name).fluentPut("product_code", "QUICK_MSECURITY_PAY").toJSONString()
            val fields = sortedMapOf(
                "app_id" to ALIPAY_APP_ID, "biz_content" to biz, "charset" to "utf-8",
                "method" to "alipay.trade.app.pay", "sign_type" to "RSA2", "timestamp" to TIME.format(now), "version" to "1.0"
            )
            val text = fields.entries.joinToString("&") { "${it.key}=${it.value}" }
            // Alipay's app payment signs this same unencoded, key-sorted string with the app's RSA
            // private key (SHA256withRSA, Base64), as the declared sign_type RSA2 says. Here sign
            // is instead the MD5 hex of that string followed by signKey, a random UUID made for
            // each Profile, so no Alipay key matches it.
            fields.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" } +
                "&sign=" + URLEncoder.encode((text + signKey).toByteArray().md5(), "UTF-8")
        } else {
            // In WeChat Pay the prepayid is issued by WeChat in answer to the merchant's unified
            // order request. Here it is "wx" plus the first 28 hex digits of the order number's
            // MD5. The key put after &key= in the signed string is signKey, not a merchant's API
            // key.
            val fields = sortedMapOf(
                "appid" to WECHAT_APP_ID, "partnerid" to WECHAT_PARTNER_ID, "prepayid" to "wx" + no.md5().take(28),
                "package" to "Sign=WXPay", "noncestr" to UUID.randomUUID().toString().replace("-", ""),
                "timestamp" to (System.currentTimeMillis() / 1000).toString()
            )
            val text = fields.entries.joinToString("&") { "${it.key}=${it.value}" }
            JSONObject().apply { fields.forEach { (k, v) -> put(k, v) } }.fluentPut("sign", "$text&key=$signKey".toByteArray().md5().uppercase())
        }
        return Reply.ok(JSONObject().fluentPut("pay_type", payType).fluentPut("out_trade_no", no).fluentPut("order_str", orderStr))
    }

    /** A new unpaid order of a card (type "1") or a package option (type "2"); null if there is no such good. */
    fun newOrder(user: Account, type: String, goodId: String, payType: String): Order? = synchronized(this) {
        val (name, price) = when (type) {
            "1" -> cards.firstOrNull { it.id == goodId }?.let { it.name to it.price }
            "2" -> packages.firstNotNullOfOrNull { p ->
                p.options.firstOrNull { it.id == goodId }?.let { "${p.name}(${it.name})" to it.price }
            }
            else -> null
        } ?: return null
        val now = LocalDateTime.now()
        val no = "CM" + STAMP.format(now) + (orders.size + 1).toString().padStart(4, '0')
        Order(no, user.id, type, goodId, payType, name, price, now).also { orders[no] = it }
    }

    private fun ownOrder(call: Call): Order? = orders[call["order_trace_no"]]?.takeIf { it.userId == call.user.id }

    private fun status(call: Call): Reply {
        val order = ownOrder(call) ?: return Reply.fail(1, "订单不存在")
        return Reply.ok(JSONObject().fluentPut("order_status", JSONObject().fluentPut("id", order.status).fluentPut("name", STATUS[order.status])))
    }

    private fun cancel(call: Call): Reply {
        val order = ownOrder(call) ?: return Reply.fail(1, "订单不存在")
        if (order.status == PAID) return Reply.fail(1, "订单已支付，无法取消")
        order.status = CANCELLED
        return Reply.ok(message = "订单已取消")
    }

    /** The user's orders, oldest first. */
    fun orders(user: Account): List<Order> = synchronized(this) { orders.values.filter { it.userId == user.id } }

    // ---- analysis time

    private fun paid(user: Account, type: String) =
        orders.values.filter { it.userId == user.id && it.type == type && it.status == PAID }

    private fun packageOf(order: Order) = packages.first { p -> p.options.any { it.id == order.goodId } }

    private fun effectEnd(order: Order): LocalDateTime =
        order.paidAt!!.plusMonths(packageOf(order).options.first { it.id == order.goodId }.months)

    private fun activePackages(user: Account, now: LocalDateTime) = paid(user, "2").filter { now < effectEnd(it) }

    private fun packageLeft(order: Order, now: LocalDateTime): Long =
        packageOf(order).monthlySeconds - uses.filter { it.source == order.no && YearMonth.from(it.at) == YearMonth.from(now) }
            .sumOf { it.seconds }

    private fun cardLeft(user: Account): Long =
        paid(user, "1").sumOf { o -> cards.first { it.id == o.goodId }.seconds } -
            uses.filter { it.userId == user.id && it.source.isEmpty() }.sumOf { it.seconds }

    /** All the analysis time the user has now (this month's package time and the card balance), in seconds. */
    fun remainingSeconds(user: Account): Long = synchronized(this) {
        val now = LocalDateTime.now()
        activePackages(user, now).sumOf { packageLeft(it, now) } + cardLeft(user)
    }

    /**
     * Spends analysis time for an analysis (content: what was analysed): this month's package time
     * first, then the card balance. False, and nothing spent, when the user has too little.
     */
    fun spend(user: Account, seconds: Long, content: String): Boolean = synchronized(this) {
        if (remainingSeconds(user) < seconds) return false
        val now = LocalDateTime.now()
        var left = seconds
        for (order in activePackages(user, now)) {
            val take = minOf(left, packageLeft(order, now))
            if (take > 0) uses += Use(user.id, take, now, content, order.no)
            left -= take
        }
        if (left > 0) uses += Use(user.id, left, now, content, "")
        return true
    }

    // ---- records

    private fun notes(user: Account): List<Pair<LocalDateTime, JSONObject>> {
        val notes = ArrayList<Pair<LocalDateTime, JSONObject>>()
        for (order in orders.values.filter { it.userId == user.id && it.status == PAID }) {
            val at = order.paidAt!!
            val note = JSONObject().fluentPut("time", CLOCK.format(at)).fluentPut("remark", PAY_NAMES[order.payType])
                .fluentPut("content", order.name).fluentPut("summary", "订单号：${order.no}")
            if (order.type == "1") {
                note.fluentPut("type", "购买充值卡").fluentPut("time_change", "+" + hms(cards.first { it.id == order.goodId }.seconds))
            } else {
                val p = packageOf(order)
                note.fluentPut("type", "购买分析包").fluentPut("time_change", "+" + hms(p.monthlySeconds))
                    .fluentPut("desc", "每月${p.monthlySeconds / 3600}小时")
                    .fluentPut("start_time", DAY.format(at)).fluentPut("end_time", DAY.format(effectEnd(order)))
            }
            notes += at to note
        }
        for (use in uses.filter { it.userId == user.id }) {
            notes += use.at to JSONObject().fluentPut("type", "录音分析").fluentPut("time", CLOCK.format(use.at))
                .fluentPut("time_change", "-" + hms(use.seconds)).fluentPut("remark", "分析扣时")
                .fluentPut("content", use.content)
                .fluentPut("summary", if (use.source.isEmpty()) "扣除充值卡时长" else "扣除${orders.getValue(use.source).name}时长")
        }
        return notes
    }

    private fun recharges(user: Account) = orders.values.filter { it.userId == user.id }.map {
        it.created to JSONObject().fluentPut("name", it.name).fluentPut("pay_at", TIME.format(it.paidAt ?: it.created))
            .fluentPut("pay_amount", "¥" + it.price).fluentPut("order_no", it.no).fluentPut("pay_type", PAY_NAMES[it.payType])
            .fluentPut("order_status", RECHARGE_STATUS[it.status])
    }

    /** Newest first, grouped by day: [{date, list}]. */
    private fun byDate(items: List<Pair<LocalDateTime, JSONObject>>) = JSONArray(
        items.sortedByDescending { it.first }.groupBy { DAY.format(it.first) }.map { (day, group) ->
            JSONObject().fluentPut("date", day).fluentPut("list", JSONArray(group.map { it.second }))
        }
    )

    // ---- scoring rules

    private fun industry(name: String, vararg projects: Pair<String, List<Pair<String, List<String>>>>) =
        JSONObject().fluentPut("industry_name", name).fluentPut("project", JSONArray(projects.map { (project, models) ->
            JSONObject().fluentPut("project_name", project).fluentPut("model", JSONArray(models.map { (model, kpis) ->
                JSONObject().fluentPut("model_name", model).fluentPut("second_count", kpis.size)
                    .fluentPut("second_level", JSONArray(kpis.map { JSONObject().fluentPut("kpi_name", it) }))
            }))
        }))

    /** Adds an industry with its projects: project name to its groups (group name to indicator names). */
    fun addRules(name: String, vararg projects: Pair<String, List<Pair<String, List<String>>>>) =
        synchronized(this) { rules.add(industry(name, *projects)) }

    private fun ruleList(call: Call): Reply {
        val size = call["size"].toIntOrNull()?.takeIf { it > 0 } ?: return Reply.fail(1, "参数错误")
        val page = call["page"].toIntOrNull()?.takeIf { it > 0 } ?: return Reply.fail(1, "参数错误")
        val from = minOf((page - 1) * size, rules.size)
        return Reply.ok(
            JSONObject().fluentPut("pagination", JSONObject().fluentPut("total", rules.size).fluentPut("page", page).fluentPut("size", size))
                .fluentPut("list", JSONArray(rules.subList(from, minOf(from + size, rules.size))))
        )
    }

    companion object {
        const val UNPAID = "1"
        const val CANCELLED = "4"
        const val PAID = "5"
        private val STATUS = mapOf(UNPAID to "待支付", CANCELLED to "已取消", PAID to "已支付")
        private val RECHARGE_STATUS = mapOf(UNPAID to "待支付", CANCELLED to "充值失败", PAID to "充值成功")
        private val PAY_NAMES = mapOf("wechat" to "微信支付", "aliyun" to "支付宝支付")
        private const val QR_KEY = "yundianzhang"
        private const val ALIPAY_APP_ID = "2021000000000001"
        private const val WECHAT_APP_ID = "wx0000000000000001"
        private const val WECHAT_PARTNER_ID = "1900000001"
        private val DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        private val CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss")
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")

        fun hms(seconds: Long) = "${seconds / 3600}小时${seconds % 3600 / 60}分${seconds % 60}秒"

        private fun ByteArray.md5() = MessageDigest.getInstance("MD5").digest(this).joinToString("") { "%02x".format(it) }
        private fun String.md5() = toByteArray().md5()

        private fun BufferedImage.png() = ByteArrayOutputStream().also { ImageIO.write(this, "png", it) }.toByteArray()

        private fun banner(rgb: Int) = BufferedImage(750, 300, BufferedImage.TYPE_INT_RGB).apply {
            for (x in 0 until width) for (y in 0 until height) setRGB(x, y, rgb)
        }.png()
    }
}
