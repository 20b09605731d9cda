// Stand-in for the Telepath console server (the maker's service, which cannot be had here): it speaks the SDK's protocol for real so a person or a script can drive a device.
package stubs.console

import java.io.File
import java.net.InetAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.system.exitProcess
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * 控制台替身：在 127.0.0.1 上接受设备的 WebSocket，打印设备的 hello / 事件 / 回执，
 * 把操作员在标准输入敲的命令发成 agent.invoke，并在内存里保存本次运行收到的反馈。
 */
class ConsoleStub(private val key: String) : WebSocketListener() {
    private val server = MockWebServer()
    private val lock = Any()
    @Volatile private var device: WebSocket? = null
    private val invokeSeq = AtomicInteger()
    /** 分包重组：packageUUID → 各片 data。 */
    private val chunks = HashMap<String, Array<String?>>()
    private val feedback = LinkedHashMap<String, JSONObject>()
    private var feedbackSeq = 0

    fun serve(port: Int) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl
                if (!request.getHeader("Upgrade").equals("websocket", ignoreCase = true)) {
                    // 普通 HTTP 请求（示例 App 的网络按钮）：回显请求本身
                    return MockResponse().setHeader("Content-Type", "application/json").setBody(
                        JSONObject().put("method", request.method).put("path", request.path)
                            .put("time", System.currentTimeMillis()).toString()
                    )
                }
                if (url?.queryParameter("role") != "device" || url.queryParameter("v") != "2") {
                    return MockResponse().setResponseCode(400)
                }
                if (url.queryParameter("key") != key) {
                    say("拒绝连接：key 不对（${url.queryParameter("key")}）")
                    return MockResponse().setResponseCode(401)
                }
                return MockResponse().withWebSocketUpgrade(this@ConsoleStub)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        say("控制台替身已在 ws://127.0.0.1:${server.port}/ws 等待设备（key=$key）")
    }

    // ── 设备侧 ──────────────────────────────────────────────

    override fun onOpen(webSocket: WebSocket, response: Response) {
        device = webSocket
        say("设备已连接")
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val env = runCatching { JSONObject(text) }.getOrNull() ?: return say("读不懂的帧：$text")
        val whole = join(env) ?: return
        runCatching { handle(webSocket, whole) }.onFailure { say("处理 ${whole.optString("cmd")} 出错：$it") }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
        dropDevice(webSocket, "设备断开：$code $reason")
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
        dropDevice(webSocket, "设备连接出错：${t.message}")

    private fun dropDevice(webSocket: WebSocket, line: String) {
        if (device === webSocket) device = null
        say(line)
    }

    /** 把分包按 packageUUID / packageCount / packageIndex 拼回整包；没拼齐时返回 null。 */
    private fun join(env: JSONObject): JSONObject? {
        val uuid = env.optString("packageUUID")
        val count = env.optString("packageCount").toIntOrNull() ?: 0
        if (uuid.isEmpty() || count <= 1) return env
        val index = env.optString("packageIndex").toIntOrNull() ?: return null
        val parts = synchronized(lock) {
            val parts = chunks.getOrPut(uuid) { arrayOfNulls(count) }
            if (index in parts.indices) parts[index] = env.optString("data")
            if (parts.any { it == null }) return null
            chunks.remove(uuid)
            parts
        }
        return JSONObject(env.toString()).put("data", parts.joinToString("")).apply {
            remove("packageUUID"); remove("packageCount"); remove("packageIndex")
        }
    }

    private fun handle(ws: WebSocket, env: JSONObject) {
        val cmd = env.optString("cmd")
        val data = runCatching { JSONObject(env.optString("data", "{}")) }.getOrElse { JSONObject() }
        when {
            cmd == "agent.hello" -> {
                val app = data.optJSONObject("app") ?: JSONObject()
                val meta = data.optJSONObject("appMetadata")
                say("hello：${data.optString("deviceName")} / ${data.optString("model")} / " +
                    "${app.optString("bundleId")} ${app.optString("version")} / " +
                    "${data.optJSONArray("capabilities")?.length() ?: 0} 条命令" +
                    (meta?.let { " / appMetadata $it" } ?: ""))
                send(ws, "agent.hello", 0, JSONObject().put("sessionId", UUID.randomUUID().toString()), "0")
            }
            cmd == "agent.heartbeat" -> {}
            cmd == "agent.event" ->
                say("事件 ${data.optString("event")} #${data.optLong("seq")}：${data.opt("payload")}")
            cmd == "agent.invoke" && env.optInt("type") == 2 -> say(
                JSONObject().put("id", data.optString("id")).put("code", env.opt("code") ?: JSONObject.NULL)
                    .put("error", env.opt("error") ?: JSONObject.NULL)
                    .put("result", data.opt("result") ?: JSONObject.NULL).toString()
            )
            cmd == "agent.feedback" -> {
                val id = synchronized(lock) {
                    feedbackSeq++
                    val id = "fb-$feedbackSeq"
                    feedback[id] = JSONObject(data.toString()).put("id", id).put("seq", feedbackSeq)
                        .put("status", "open").put("updatedAt", System.currentTimeMillis())
                        .put("awaitingReply", false).put("messages", JSONArray())
                    id
                }
                say("收到反馈 ${describe(feedback.getValue(id))}")
                send(ws, "agent.feedback", 0, JSONObject().put("id", id), "0")
            }
            cmd == "agent.feedbackMine" -> {
                val ids = data.optJSONArray("ids") ?: JSONArray()
                val out = JSONArray()
                synchronized(lock) {
                    for (i in 0 until ids.length()) feedback[ids.optString(i)]?.let { out.put(mine(it)) }
                }
                send(ws, "agent.feedbackMine", 0, JSONObject().put("feedback", out), "0")
            }
            cmd == "agent.feedbackReply" -> {
                val id = data.optString("id")
                val ok = synchronized(lock) {
                    val item = feedback[id] ?: return@synchronized false
                    val rejects = data.optBoolean("rejects")
                    val msg = JSONObject().put("from", "reporter").put("text", data.optString("text"))
                    if (rejects) { msg.put("rejects", true); item.put("status", "open") }
                    item.getJSONArray("messages").put(msg)
                    item.put("awaitingReply", false).put("updatedAt", System.currentTimeMillis())
                    true
                }
                if (ok) {
                    say("反馈 $id 收到回复：${data.optString("text")}" + if (data.optBoolean("rejects")) "（重新打开）" else "")
                    send(ws, "agent.feedbackReply", 0, JSONObject(), "0")
                } else {
                    send(ws, "agent.feedbackReply", 0, JSONObject(), "1000", "没有这条反馈：$id")
                }
            }
            else -> say("收到 $cmd（type ${env.optInt("type")}）")
        }
    }

    /** 「我的反馈」列表读的字段。 */
    private fun mine(item: JSONObject): JSONObject {
        val out = JSONObject()
        for (k in listOf("id", "seq", "status", "text", "updatedAt", "awaitingReply", "messages")) out.put(k, item.opt(k))
        return out
    }

    private fun describe(item: JSONObject): String {
        val anchor = item.optJSONObject("anchor") ?: JSONObject()
        val element = anchor.optJSONObject("element")
        val who = item.optJSONObject("reporter")?.optString("name") ?: "-"
        return "${item.optString("id")} #${item.optInt("seq")} [${item.optString("status")}] $who：" +
            "${item.optString("text")} | 页面 ${anchor.optString("vc", "-")}" +
            " | 元素 ${element?.let { it.optString("accessibilityId").ifEmpty { it.optString("role") } } ?: "-"}" +
            " | 截图 ${if (item.optJSONObject("screenshot")?.has("base64") == true) "有" else "无"}"
    }

    private fun send(ws: WebSocket?, cmd: String, type: Int, data: JSONObject, code: String? = null, error: String? = null) {
        val env = JSONObject().put("cmd", cmd).put("type", type).put("ver", "2").put("data", data.toString())
        code?.let { env.put("code", it) }
        error?.let { env.put("error", it) }
        ws?.send(env.toString())
    }

    // ── 操作员侧 ────────────────────────────────────────────

    fun operate() {
        while (true) {
            val line = readlnOrNull()?.trim() ?: break
            if (line.isEmpty()) continue
            if (line == ":quit") break
            runCatching { command(line) }.onFailure { say("出错：${it.message}") }
        }
        device?.close(1000, "console closed")
        server.shutdown()
    }

    private fun command(line: String) {
        val parts = line.split(Regex("\\s+"), limit = 2)
        val rest = parts.getOrElse(1) { "" }
        when (parts[0]) {
            ":watchers" -> push("agent.watchers", JSONObject().put("count", rest.trim().toInt()))
            ":feedback" -> synchronized(lock) {
                if (feedback.isEmpty()) say("还没有反馈")
                feedback.values.forEach { say(describe(it)) }
            }
            ":shot" -> {
                val (id, file) = rest.split(Regex("\\s+"), limit = 2).let { p -> p[0] to p.getOrElse(1) { "${p[0]}.jpg" } }
                val b64 = synchronized(lock) { feedback[id]?.optJSONObject("screenshot")?.optString("base64") }
                if (b64.isNullOrEmpty()) say("$id 没有截图")
                else File(file).writeBytes(Base64.getDecoder().decode(b64)).also { say("已写入 $file") }
            }
            ":status", ":ask" -> {
                val args = rest.split(Regex("\\s+"), limit = if (parts[0] == ":ask") 2 else 3)
                val id = args[0]
                val changed = synchronized(lock) {
                    val item = feedback[id] ?: return@synchronized false
                    val msg = JSONObject().put("from", "agent")
                    if (parts[0] == ":ask") {
                        item.getJSONArray("messages").put(msg.put("text", args.getOrElse(1) { "" }).put("question", true))
                        item.put("awaitingReply", true)
                    } else {
                        val status = args.getOrElse(1) { "" }
                        require(status in setOf("open", "claimed", "done", "dismissed")) { "状态只能是 open|claimed|done|dismissed" }
                        item.put("status", status)
                        args.getOrNull(2)?.let { item.getJSONArray("messages").put(msg.put("text", it)) }
                    }
                    item.put("updatedAt", System.currentTimeMillis())
                    true
                }
                if (!changed) say("没有这条反馈：$id")
                else { push("agent.feedbackUpdated", JSONObject().put("id", id)); say("已更新 $id") }
            }
            else -> {
                val ws = device ?: return say("没有已连接的设备")
                val params = if (rest.isBlank()) JSONObject() else JSONObject(rest)
                val id = "op-${invokeSeq.incrementAndGet()}"
                send(ws, "agent.invoke", 1, JSONObject().put("id", id).put("command", parts[0]).put("params", params))
            }
        }
    }

    private fun push(cmd: String, data: JSONObject) {
        val ws = device ?: return say("没有已连接的设备")
        send(ws, cmd, 0, data)
    }

    private fun say(line: String) = synchronized(System.out) { println(line); System.out.flush() }
}

fun main(args: Array<String>) {
    fun arg(name: String, default: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args[it + 1] } ?: default
    val console = ConsoleStub(arg("--key", "tlp_demo"))
    console.serve(arg("--port", "8765").toInt())
    console.operate()
    exitProcess(0)
}
