/*
 * Plays the console: a MockWebServer on loopback answers with refuseWith when that is set, with a
 * plain "pong <path>" body for non-upgrade requests, and otherwise upgrades to a WebSocket with
 * Peer as the listener. Incoming frames go into raw unchanged; chunked ones are also reassembled,
 * their data is parsed into "body", and the result is added to frames. Hellos get an automatic
 * reply with sessionId "s1", and answers with codes lets a test script replies for other commands.
 * invoke and call send agent.invoke with a fresh id and poll frames for the matching reply.
 * TelepathTest gives each test a new Peer, resets the process-wide singletons by reflection before
 * launching, and stops Telepath and the server in tearDown.
 */
package com.landerex.telepath

import android.app.Application
import android.os.Bundle
import android.view.View
import com.landerex.telepath.core.AgentBridge
import com.landerex.telepath.example.ExampleActivity
import com.landerex.telepath.example.Tester
import com.landerex.telepath.feedback.FeedbackTrail
import com.landerex.telepath.internal.ActivityTracker
import com.landerex.telepath.internal.WindowRootsReader
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** 测试里的控制台：127.0.0.1 上的 WebSocket 对端，回 hello、发 agent.invoke、收回执（分包拼回）。 */
class Peer : WebSocketListener() {
    val server = MockWebServer()
    /**
     * Volatile because the dispatcher reads it on a MockWebServer thread while tests set it on the
     * test thread.
     */
    @Volatile var refuseWith: Int? = null
    /**
     * Set from the OkHttp listener thread in onOpen and read by send; it stays null until the SDK
     * has upgraded.
     */
    @Volatile var socket: WebSocket? = null
    /** 线上收到的每一帧，原样。 */
    val raw = CopyOnWriteArrayList<JSONObject>()
    /** 拼好的整包，"body" 是解开的 data。 */
    val frames = CopyOnWriteArrayList<JSONObject>()
    /**
     * Pieces keyed by packageUUID, each array sized from packageCount; access is guarded by
     * synchronized on the map.
     */
    private val parts = HashMap<String, Array<String?>>()
    /**
     * Counter for invoke ids; it is touched only by invoke.
     */
    private var ids = 0
    /** 平台请求的应答：cmd → 由请求 data 算出应答 data；code 默认 "0"，可按 cmd 改。 */
    val answers = HashMap<String, (JSONObject) -> JSONObject>()
    val codes = HashMap<String, String>()

    init {
        // The order matters: a refusal overrides everything, and only requests that carry an
        // Upgrade header get the WebSocket.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                refuseWith?.let { MockResponse().setResponseCode(it) }
                    ?: if (request.getHeader("Upgrade") == null) MockResponse().setBody("pong ${request.path}")
                    else MockResponse().withWebSocketUpgrade(this@Peer)
        }
        // Port 0 lets the system pick a free port, and url reads that port back from the server.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    val url get() = "ws://127.0.0.1:${server.port}/ws"

    override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val env = JSONObject(text)
        raw.add(env)
        val uuid = env.optString("packageUUID")
        val whole = if (uuid.isEmpty()) env else synchronized(parts) {
            val p = parts.getOrPut(uuid) { arrayOfNulls(env.getString("packageCount").toInt()) }
            p[env.getString("packageIndex").toInt()] = env.optString("data")
            // A non-local return out of onMessage: until every slot is filled, nothing is added to
            // frames and no reply is sent.
            if (p.any { it == null }) return
            // Fields such as cmd and type come from the last piece, and data is the concatenation
            // in index order, for example "abc" at index 0 and "d" at index 1 give "abcd".
            JSONObject(text).put("data", p.joinToString(""))
        }
        // Missing or non-JSON data becomes an empty object, so callers can always call
        // getJSONObject("body").
        whole.put("body", runCatching { JSONObject(whole.optString("data")) }.getOrElse { JSONObject() })
        frames.add(whole)
        val cmd = whole.optString("cmd")
        if (cmd == "agent.hello") send(cmd, 0, JSONObject().put("sessionId", "s1"), "0")
        // A scripted answer is computed from the request body and sent with code "0" unless codes
        // holds another value for this cmd.
        answers[cmd]?.let { send(cmd, 0, it(whole.getJSONObject("body")), codes[cmd] ?: "0") }
    }

    fun send(cmd: String, type: Int, data: JSONObject, code: String? = null) {
        // data always travels as a JSON string, and code is added only when given, so invokes go
        // out without one.
        val env = JSONObject().put("cmd", cmd).put("type", type).put("ver", "2").put("data", data.toString())
        code?.let { env.put("code", it) }
        socket!!.send(env.toString())
    }

    /**
     * Returns the first matching frame; on timeout, fail throws with the frames seen so far, and
     * error("") only satisfies the return type.
     */
    fun await(what: String, timeoutMs: Long = 10_000, match: (JSONObject) -> Boolean): JSONObject =
        Tester.pumpUntil(timeoutMs) { frames.firstOrNull(match) } ?: run { fail("没等到 $what：$frames"); error("") }

    fun hellos() = frames.filter { it.optString("cmd") == "agent.hello" }

    /** 发一条 agent.invoke，返回它的回执帧。 */
    fun invoke(command: String, params: JSONObject = JSONObject()): JSONObject {
        // Ids run t1, t2 and so on within one Peer, which keeps replies to different invokes
        // apart.
        val id = "t${++ids}"
        send("agent.invoke", 1, JSONObject().put("id", id).put("command", command).put("params", params))
        return await("$command 的回执") {
            // Type 2 separates the SDK's reply from a type-1 request, and the id ties it to this
            // invoke.
            it.optString("cmd") == "agent.invoke" && it.optInt("type") == 2 && it.getJSONObject("body").optString("id") == id
        }
    }

    /** 发命令并要求成功，返回 result。 */
    fun call(command: String, params: JSONObject = JSONObject()): JSONObject {
        val reply = invoke(command, params)
        // On failure, the message shows the first 500 characters of the reply.
        assertEquals(reply.toString().take(500), "0", reply.optString("code"))
        return reply.getJSONObject("body").getJSONObject("result")
    }
}

fun json(text: String) = JSONObject(text)

/** 每个测试一个新的控制台对端；SDK 跑在 Robolectric 宿主里，像宿主那样启动。 */
@RunWith(RobolectricTestRunner::class)
abstract class TelepathTest {
    // JUnit creates a new instance for each test, so each test gets its own server and port.
    val peer = Peer()
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** 像宿主一样启动，等 hello 回完。 */
    fun start(config: TelepathConfig? = null, launch: () -> Unit = {
        if (config == null) Telepath.start(app, "tlp_test", peer.url) else Telepath.start(app, config)
    }) {
        // The reset runs before launching because the singletons still hold flags and listeners
        // from the previous test's Application.
        resetProcessState()
        val clock = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
        // Stamps Robolectric log lines with the wall-clock time.
        ShadowLog.setTimeSupplier { clock.format(Date()) }
        launch()
        peer.await("hello") { it.optString("cmd") == "agent.hello" }
        // The hello alone is not enough; start also waits until the bridge reports isConnected.
        Tester.pumpUntil { bridge().isConnected.takeIf { it } }
    }

    // Reads Telepath's private bridge field by reflection, so renaming that field breaks every
    // test that uses it.
    fun bridge(): AgentBridge = Telepath.javaClass.getDeclaredField("bridge").apply { isAccessible = true }.get(Telepath) as AgentBridge

    // A config aimed at this Peer with key "tlp_test"; change adjusts it before use.
    fun config(change: TelepathConfig.() -> Unit = {}) = TelepathConfig(peer.url, "tlp_test").apply(change)

    // setup() drives the activity through create, start and resume, which is the point where the
    // SDK can attach to it.
    fun activity(): ExampleActivity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()

    /** 示例页面上按 contentDescription 找控件。 */
    fun ExampleActivity.byId(id: String): View =
        Tester.descendants(window.decorView, View::class.java).first { it.contentDescription == id }

    /** 替换 App 清单里的 meta-data。 */
    fun meta(vararg pairs: Pair<String, String>) {
        // Replaces the whole metaData bundle, so meta() with no pairs leaves the manifest without
        // any of these entries.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { pairs.forEach { (k, v) -> putString(k, v) } }
    }

    @After
    fun tearDown() {
        // Stops the SDK before shutting down the server so that no reconnect attempt outlives the
        // test.
        Telepath.stop()
        peer.server.shutdown()
    }

    /** Robolectric 每个测试换一个 Application，进程级单例在这里清回初始状态。 */
    private fun resetProcessState() {
        // These three flags are set back to false so each singleton registers or installs itself
        // again on the next start.
        for ((owner, name) in listOf(ActivityTracker to "registered", FeedbackTrail to "installed", WindowRootsReader to "resolved")) {
            owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.setBoolean(owner, false)
        }
        for (name in listOf("stack", "foregroundListeners", "backgroundListeners", "resumeListeners")) {
            (ActivityTracker.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(ActivityTracker) as MutableList<*>).clear()
        }
        // The count of resumed activities goes back to zero together with the cleared stack.
        ActivityTracker.javaClass.getDeclaredField("resumedCount").apply { isAccessible = true }.setInt(ActivityTracker, 0)
        FeedbackTrail.reset()
    }
}
