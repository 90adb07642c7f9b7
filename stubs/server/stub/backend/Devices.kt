package stub.backend

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

/**
 * The backend replacement's recording badges: the badges each user has connected (equipment/add,
 * sent after every connection) and their list (equipment/list, the connect screen's "历史设备").
 * A badge is known by its MAC; adding one again updates its name.
 */
class Devices(private val backend: Backend) {
    class Device(val id: String, val mac: String, var name: String, var type: String, var remark: String)

    private val saved = HashMap<String, MutableList<Device>>()
    private var nextId = 1

    /** The user's badges, in the order first added. */
    @Synchronized fun of(userId: String): List<Device> = saved[userId].orEmpty().toList()

    /** Saves a badge for the user (or renames the one with that MAC). */
    @Synchronized fun add(userId: String, mac: String, name: String, type: String = "1", remark: String = ""): Device {
        val list = saved.getOrPut(userId) { ArrayList() }
        val device = list.firstOrNull { it.mac.equals(mac, ignoreCase = true) }
            ?: Device((nextId++).toString(), mac.uppercase(), name, type, remark).also { list += it }
        device.name = name
        device.type = type
        device.remark = remark
        return device
    }

    init {
        backend.route("equipment/list") { call -> Reply.ok(JSONArray(of(call.user.id).map { row(it) })) }
        backend.route("equipment/add") { call ->
            val user = call.user
            val info = try {
                JSON.parseObject(call["equipment_info"])
            } catch (e: Exception) {
                null
            }
            val mac = info?.getString("mac").orEmpty()
            val name = info?.getString("name").orEmpty().trim()
            if (!MAC.matches(mac) || name.isEmpty()) return@route Reply.fail(1, "设备信息有误")
            Reply.ok(row(add(user.id, mac, name, call["type"], call["remark"])))
        }
    }

    private fun row(d: Device) = JSONObject()
        .fluentPut("equipment_id", d.id)
        .fluentPut("equipment_info", JSONObject().fluentPut("mac", d.mac).fluentPut("name", d.name))
        .fluentPut("type", d.type)

    companion object {
        private val MAC = Regex("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")
    }
}
