package stub.backend

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

/**
 * The backend replacement's sharing data between users. A share lets its viewer see its owner's
 * recordings and data (Records' mayRead follows the shares). share/save makes one from the caller
 * to user_id; share/list shows whom the caller shares with, share/examinelist who shares with the
 * caller, newest first, page by page; share/remove and share/examineremove end one from either
 * side. share/friends finds users by phone or name; share/identification is the user a scanned
 * code names.
 */
class Sharing(private val backend: Backend) {

    /** owner lets viewer see owner's records and data. */
    class Share(val owner: String, val viewer: String)

    /** In the order they were made. */
    private val shares = ArrayList<Share>()

    init {
        backend.records.mayRead = { viewer, ownerId -> viewer.id == ownerId || shared(ownerId, viewer.id) }
        backend.route("share/list") { call -> locked { page(call) { user -> shares.filter { it.owner == user.id }.map { it.viewer } } } }
        backend.route("share/examinelist") { call -> locked { page(call) { user -> shares.filter { it.viewer == user.id }.map { it.owner } } } }
        backend.route("share/remove") { call ->
            locked { end(call.user.id, call["id"], "未分享给该用户") }
        }
        backend.route("share/examineremove") { call ->
            locked { end(call["id"], call.user.id, "该用户未向你分享") }
        }
        backend.route("share/friends") { call -> locked { friends(call) } }
        backend.route("share/save") { call -> locked { save(call) } }
        backend.route("share/identification") { call ->
            locked {
                call.user
                account(call["user_id"])?.let { Reply.ok(row(it)) } ?: Reply.fail(404, "用户不存在")
            }
        }
    }

    private fun locked(block: () -> Reply): Reply = synchronized(this) { block() }

    /** Whether owner shares with viewer (user ids). */
    fun shared(ownerId: String, viewerId: String): Boolean =
        synchronized(this) { shares.any { it.owner == ownerId && it.viewer == viewerId } }

    /** owner shares with viewer from now on (user ids), as share/save makes it. */
    fun share(ownerId: String, viewerId: String) = synchronized(this) {
        if (!shared(ownerId, viewerId)) shares += Share(ownerId, viewerId)
    }

    private fun account(id: String): Account? = backend.users.values.firstOrNull { it.id == id }

    private fun row(account: Account) = JSONObject()
        .fluentPut("user_id", account.id)
        .fluentPut("name", account.fields.getString("name").orEmpty())
        .fluentPut("phone", account.phone)
        .fluentPut("portrait", account.fields.getString("portrait").orEmpty())

    /** {pagination {total, page, size}, list [row]}: the users ids gives (oldest first), newest first. */
    private fun page(call: Call, ids: (Account) -> List<String>): Reply {
        val user = call.user
        val size = call["size"].toIntOrNull()?.takeIf { it > 0 } ?: return Reply.fail(1, "参数错误")
        val page = call["page"].toIntOrNull()?.takeIf { it > 0 } ?: return Reply.fail(1, "参数错误")
        val users = ids(user).mapNotNull { account(it) }.reversed()
        val from = minOf((page - 1) * size, users.size)
        return Reply.ok(
            JSONObject().fluentPut("pagination", JSONObject().fluentPut("total", users.size).fluentPut("page", page).fluentPut("size", size))
                .fluentPut("list", JSONArray(users.subList(from, minOf(from + size, users.size)).map { row(it) }))
        )
    }

    private fun end(ownerId: String, viewerId: String, missing: String): Reply =
        if (shares.removeIf { it.owner == ownerId && it.viewer == viewerId }) Reply.ok() else Reply.fail(1, missing)

    /** Other users whose phone or name holds keyword; is_share "1" = the caller shares with them, else "2". */
    private fun friends(call: Call): Reply {
        val user = call.user
        val keyword = call["keyword"].trim()
        if (keyword.isEmpty()) return Reply.fail(1, "请输入手机号或昵称")
        val found = backend.users.values.filter {
            it.id != user.id && (it.phone.contains(keyword) || it.fields.getString("name").orEmpty().contains(keyword))
        }
        return Reply.ok(JSONArray(found.map { row(it).fluentPut("is_share", if (shared(user.id, it.id)) "1" else "2") }))
    }

    private fun save(call: Call): Reply {
        val user = call.user
        val target = account(call["user_id"]) ?: return Reply.fail(404, "用户不存在")
        if (target.id == user.id) return Reply.fail(1, "不能分享给自己")
        if (shared(user.id, target.id)) return Reply.fail(1, "已分享给该用户")
        shares += Share(user.id, target.id)
        return Reply.ok(message = "分享成功")
    }
}
