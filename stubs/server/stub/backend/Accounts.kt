package stub.backend

import com.alibaba.fastjson.JSONObject
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

/**
 * The backend replacement's sign-in, registration and password endpoints, the SMS gateway stand-in,
 * the agreement pages.
 *
 * Passwords arrive (and are kept) as md5(md5(password)). The session is a cookie PHPSESSID=<value>
 * handed out by `login` in exactly one Set-Cookie header.
 */
class Accounts(private val backend: Backend) {

    /** The SMS gateway stand-in's outbox: the last code "sent" to each phone, until it is used. */
    val codes = ConcurrentHashMap<String, String>()

    /** The agreement pages of share.html, by the route after "#/": title and paragraphs. */
    val documents = linkedMapOf(
        "agreement/index" to ("用户服务协议" to listOf(
            "欢迎使用本应用。本协议是您与本应用的提供方之间关于使用本应用及相关服务的约定。",
            "您使用手机号注册账号，应妥善保管账号和密码，因您保管不当造成的损失由您自行承担。",
            "您通过工牌录制并上传的录音及其分析结果仅用于为您提供服务，未经您同意不会向第三方提供。",
            "您不得利用本服务从事违反法律法规的活动。"
        )),
        "agreement/policy" to ("隐私政策" to listOf(
            "我们收集您的手机号用于注册、登录和找回密码，收集您上传的录音用于转写和分析。",
            "我们在您连接工牌时使用蓝牙和位置权限，在您录制声纹时使用麦克风权限。",
            "您的个人信息保存在服务器上，您可以在“我的”中修改资料或注销账号。"
        )),
        "agreement/account" to ("账号注销协议" to listOf(
            "注销账号后，您的资料、录音及分析结果将被删除且无法恢复。",
            "注销前请确认账号内没有未使用的时长或套餐。"
        ))
    )

    init {
        backend.route("login") { login(it) }
        backend.route("noto") { sendCode(it) }
        backend.route("regist") { register(it) }
        backend.route("forget") { forget(it) }
        backend.route("user/changepassword") { changePassword(it) }
        backend.rawRoute("/share.html") { Reply.bytes(sharePage().toByteArray(), "text/html;charset=utf-8") }
    }

    /** tag=1: phone + password. Answers the user and opens a session (Set-Cookie). */
    private fun login(call: Call): Reply {
        val account = backend.users[call["phone"]] ?: return Reply.fail(1002, "该手机号未注册")
        if (account.password != call["password"]) return Reply.fail(1003, "密码错误")
        val session = backend.openSession(account)
        val data = JSONObject()
            .fluentPut("user_id", account.id.toLong())
            .fluentPut("phone", account.phone)
            .fluentPut("name", account.fields.getString("name"))
            .fluentPut("code", account.id)
        return Reply.ok(data, "登录成功").copy(headers = mapOf("Set-Cookie" to "PHPSESSID=$session; Path=/"))
    }

    /** The SMS gateway stand-in: keeps the code it "sent" and prints it. */
    private fun sendCode(call: Call): Reply {
        val phone = call["phone"]
        if (!phone.matches(Regex("1[3-9]\\d{9}"))) return Reply.fail(1001, "手机号格式不正确")
        val code = "%06d".format(Random.nextInt(1_000_000))
        codes[phone] = code
        Backend.log("sms to $phone: 您的验证码是$code")
        return Reply.ok(message = "验证码已发送")
    }

    private fun codeMatches(call: Call) = call["code"].isNotEmpty() && codes[call["phone"]] == call["code"]

    private fun register(call: Call): Reply {
        val phone = call["phone"]
        if (!phone.matches(Regex("1[3-9]\\d{9}"))) return Reply.fail(1001, "手机号格式不正确")
        if (backend.users.containsKey(phone)) return Reply.fail(1005, "该手机号已注册")
        if (!codeMatches(call)) return Reply.fail(1004, "验证码错误")
        codes.remove(phone)
        backend.newAccount(phone, call["password"])
        return Reply.ok(message = "注册成功")
    }

    private fun forget(call: Call): Reply {
        val account = backend.users[call["phone"]] ?: return Reply.fail(1002, "该手机号未注册")
        if (!codeMatches(call)) return Reply.fail(1004, "验证码错误")
        codes.remove(account.phone)
        account.password = call["password"]
        return Reply.ok(message = "密码已重置")
    }

    private fun changePassword(call: Call): Reply {
        val account = call.user
        if (account.password != call["old_password"]) return Reply.fail(1006, "原密码错误")
        if (call["new_password"] != call["confirm_password"]) return Reply.fail(1007, "两次输入的新密码不一致")
        account.password = call["new_password"]
        return Reply.ok(message = "密码已修改")
    }

    /** One page for all agreements; the app picks one by the route after '#/'. */
    private fun sharePage(): String {
        val sections = documents.entries.joinToString("\n") { (route, doc) ->
            "<section id=\"$route\" hidden><h2>${doc.first}</h2>" +
                doc.second.joinToString("") { "<p>$it</p>" } + "</section>"
        }
        return """<!DOCTYPE html>
<html lang="zh-CN"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
<title>协议</title></head><body>
$sections
<script>
function show() {
  var route = location.hash.replace(/^#\//, "");
  document.querySelectorAll("section").forEach(function (s) { s.hidden = s.id !== route; });
}
window.onhashchange = show; show();
</script>
</body></html>"""
    }
}
