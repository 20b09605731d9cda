/*
 * Connects a Connection to a registry of named command handlers and reports connection and
 * debugging presence to the host app. Connection events come in through the Listener methods.
 * onOpen sends a hello with device info and the sorted handler names. An OK hello reply on the
 * PLAT channel marks the handshake done. Each REQ invoke is checked, matched to a handler, run on
 * a small pool and answered at most once through reply. Fields read across threads are volatile or
 * atomic, and host callbacks are posted to the main looper. stop tears down streams, the
 * connection and the pool, and a later start rebuilds the pool.
 */
package com.landerex.telepath.core

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.landerex.telepath.CommandFailure
import com.landerex.telepath.TelepathCommandHandler
import com.landerex.telepath.TelepathConfig
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * 命令桥：连接 [Connection] 与 [TelepathCommandHandler] 注册表 + Android Context。
 * - hello 握手携带设备信息
 * - agent.invoke → 分发到已注册的 handler（在命令线程池执行）
 * - 未注册的命令返回 code 1404；写命令在 allowWrite=false 时返回 1403
 */
class AgentBridge(
    private val context: Context,
    private val config: TelepathConfig
) : Connection.Listener {

    /**
     * Keyed by command name, and registering the same name replaces the handler. The keys also
     * become the capabilities list sent in hello.
     */
    private val handlers = ConcurrentHashMap<String, TelepathCommandHandler>()
    /**
     * Null before start and after stop. Each use copies it to a local first, because another
     * thread may clear it.
     */
    @Volatile private var connection: Connection? = null

    /** 命令执行的工作线程池：2 个 daemon 线程，stop() 时 shutdown，再次 start() 时重建 */
    @Volatile private var commandPool: ExecutorService = newCommandPool()

    /**
     * At most two handlers run at once, and further invokes wait in the pool's queue.
     */
    private fun newCommandPool(): ExecutorService = Executors.newFixedThreadPool(2) { r ->
        Thread(r, "telepath-cmd").apply { isDaemon = true }
    }

    /** 宿主登记的客户态元数据（随 hello 发给 console） */
    @Volatile private var appMetadata: Map<String, String> = emptyMap()

    /** 主线程 Handler：回调投递与延时任务 */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 握手是否完成（跨线程读写） */
    @Volatile private var handshakeDone = false

    /**
     * True only between an OK hello reply and the next onClosed, not merely while the transport is
     * open.
     */
    val isConnected: Boolean
        get() = handshakeDone

    /** 连接状态监听。回调在主线程触发，仅在状态真正翻转时调用 */
    @Volatile var onConnectionChanged: ((Boolean) -> Unit)? = null

    /** 观测者数，console 经 agent.watchers 推送 */
    private val watcherCount = AtomicInteger(0)

    /** 最近一次命令活动时刻（agent.invoke 到达） */
    @Volatile private var lastCommandAt: Long = 0

    /** 「正在被调试」判定：有观测者，或 60s 内有过命令活动 */
    val isBeingDebugged: Boolean
        get() = watcherCount.get() > 0 ||
            System.currentTimeMillis() - lastCommandAt < DEBUG_ACTIVITY_WINDOW_MS

    /**
     * "正在被调试" 变化监听。回调仅在状态真正翻转时于主线程触发。
     * 观测者离开 / 连接断开 / 超过 [DEBUG_ACTIVITY_WINDOW_MS] 无活动会触发 false。
     */
    @Volatile var onPresenceChanged: ((Boolean) -> Unit)? = null
    private var lastPresence: Boolean = false
    /** 活动窗口到期后重新评估 presence，驱动 true→false 翻转 */
    private val presenceExpiryCheck = Runnable { notePresence() }

    /** 客户态反馈通道；见 [FeedbackChannel] */
    val feedback: FeedbackChannel = FeedbackChannel(
        { env -> val c = connection; if (c != null && handshakeDone) { c.send(env); true } else false },
        { afterMs, block ->
            if (afterMs > 0) mainHandler.postDelayed({ block() }, afterMs) else mainHandler.post { block() }
        }
    )

    /** 全局 agent.event 帧序号（单调递增） */
    private val eventSeq = AtomicLong(0)

    /** Stream 停止动作：stop() 与连接断开时统一执行 */
    private val streamStoppers = CopyOnWriteArrayList<() -> Unit>()

    /**
     * Hello goes out on every open, so each reconnect re-advertises the current capabilities and
     * metadata.
     */
    override fun onOpen() {
        sendHello()
    }

    /** 启动连接；已有连接时直接重新启动它 */
    fun start() {
        // Reuses the existing connection. The pool check below runs only when a new Connection is
        // built.
        connection?.let {
            it.start()
            return
        }
        // After stop() the pool is shut down and would reject every task, so a fresh one is made
        // before connecting.
        if (commandPool.isShutdown) commandPool = newCommandPool()
        val conn = Connection(context, config.serverUrl, config.workspaceKey, this)
        connection = conn
        conn.start()
    }

    /** 停止所有已登记的 stream、关闭连接并关闭命令线程池；不卸载 handler */
    fun stop() {
        // 停所有已登记的 stream
        for (s in streamStoppers) runCatching { s() }
        connection?.stop()
        // Clearing it lets the next start build a new Connection, and it makes sendHello,
        // emitEvent and reply do nothing meanwhile.
        connection = null
        commandPool.shutdown()
    }

    /**
     * 注册（或覆盖）一条命令处理器。若为新命令且已握手，重新发送 hello 刷新 console 侧工具清单。
     * 允许在 [start] 之前调用，也允许在已连接期间调用。
     */
    fun registerCommand(name: String, handler: TelepathCommandHandler) {
        // put returns the previous handler, so overwriting an existing name does not trigger a
        // hello refresh.
        val isNew = handlers.put(name, handler) == null
        // 已经完成握手且命令集发生扩张 → 重新 hello 把新命令清单推给 console
        if (isNew && handshakeDone) scheduleHelloRefresh()
    }

    /**
     * 投递到 connection 的队列重发 hello；[helloRefreshPending] 把尚未执行的多次刷新合并为一次。
     * 无连接时清除标记，不发送。
     */
    private fun scheduleHelloRefresh() {
        // 短时连发的 registerCommand 合并为一次 hello
        if (!helloRefreshPending.compareAndSet(false, true)) return
        // For example, three registerCommand calls before the posted task runs set the flag once.
        // The second and third return at compareAndSet, and the single hello lists all three names
        // because sendHello reads handlers when it runs.
        val conn = connection
        if (conn != null) conn.post {
            // Cleared before sending, so a registration that arrives during sendHello schedules
            // another refresh instead of being lost.
            helloRefreshPending.set(false)
            sendHello()
        } else {
            helloRefreshPending.set(false)
        }
    }

    /** hello 刷新合批标记：已投递、尚未执行时为 true */
    private val helloRefreshPending = AtomicBoolean(false)

    /**
     * 在调用线程直接执行一条已注册命令。
     * 未注册 / handler 抛异常均按"该 key 无数据"处理（done(null)），不向调用方抛出。
     */
    fun runCommand(command: String, params: JSONObject, done: (JSONObject?) -> Unit) {
        val handler = handlers[command] ?: run {
            done(null)
            return
        }
        // done 只调用一次，以首次结果为准
        val answered = AtomicBoolean(false)
        // Runs synchronously on the caller's thread with no allowWrite check. The handler may
        // still call back later from another thread.
        try {
            handler.handle(params) { result, error ->
                if (answered.compareAndSet(false, true)) done(if (error != null) null else result)
            }
        } catch (t: Throwable) {
            // If the handler already called back before throwing, the exception is only logged and
            // done is not called again.
            Log.d(TAG, "现场采集时 $command 失败：${t.message}")
            if (answered.compareAndSet(false, true)) done(null)
        }
    }

    /** 登记客户态元数据，过滤后投递给 Connection 线程重发 hello */
    fun setAppMetadata(metadata: Map<String, String>?) {
        // The map is stored before posting, so the hello built on the connection thread sees it.
        // Without a connection, it waits for the next onOpen.
        appMetadata = sanitizeMetadata(metadata)
        connection?.post { sendHello() }
    }

    /** 最多 16 项；key 非空且 ≤64；value ≤256；不合规的项静默丢弃 */
    private fun sanitizeMetadata(metadata: Map<String, String>?): Map<String, String> {
        if (metadata.isNullOrEmpty()) return emptyMap()
        val out = LinkedHashMap<String, String>()
        for ((k, v) in metadata) {
            // For example, 20 valid entries keep the first 16 in iteration order. A skipped entry,
            // such as one whose value is 300 characters, does not count toward the 16.
            if (out.size >= 16) break
            if (k.isEmpty() || k.length > 64 || v.length > 256) continue
            out[k] = v
        }
        return out
    }

    /** 连接断开：重置连接与调试状态，让在途反馈失败，并停止所有已登记的 stream */
    override fun onClosed(code: Int, reason: String) {
        setConnected(false)
        watcherCount.set(0)
        // With no watchers and lastCommandAt at 0, isBeingDebugged is false at once. notePresence
        // then reports false and cancels the pending expiry check.
        lastCommandAt = 0
        notePresence()
        // No receipt can arrive after a disconnect, so pending feedback is failed now instead of
        // waiting.
        feedback.failAllInFlight("连接已断开，未能确认")
        for (s in streamStoppers) runCatching { s() }
    }

    override fun onEnvelope(env: Envelope) {
        when {
            // Only invoke requests and PLAT messages are acted on.
            env.type == MsgType.REQ && env.cmd == Cmd.INVOKE -> handleInvoke(env)
            env.type == MsgType.PLAT -> handlePlat(env)
            else -> Log.d(TAG, "忽略 type=${env.type} cmd=${env.cmd}")
        }
    }

    private fun handlePlat(env: Envelope) {
        // 客户态反馈回执
        if (feedback.onPlat(env)) return
        // console 推送观测者数，驱动「正在被调试」判定
        if (env.cmd == Cmd.WATCHERS) {
            val data = EnvelopeCodec.decodeData(env)
            // Missing data or count yields 0, which turns presence false unless a command arrived
            // within the window.
            watcherCount.set(data?.optInt("count") ?: 0)
            notePresence()
            return
        }
        // A hello reply with any non-OK code leaves isConnected false.
        if (env.cmd != Cmd.HELLO || env.code != ErrCode.OK) return
        val data = EnvelopeCodec.decodeData(env)
        Log.i(TAG, "握手完成：${data?.optString("sessionId")}")
        setConnected(true)
    }

    /** 重评「正在被调试」，仅在状态翻转时回调 onPresenceChanged（主线程）；并排程过期复查 */
    private fun notePresence() {
        val now = isBeingDebugged
        // Every call reschedules, so the check always fires window plus 0.5 s after the latest
        // activity. For example, with a command at t=0 the check runs at 60.5 s, sees a gap of at
        // least 60000 ms and reports false.
        mainHandler.removeCallbacks(presenceExpiryCheck)
        if (now) {
            // 活动窗口到期后再评一次，驱动 true→false 翻转（观测者离开则由 agent.watchers 0 直接触发）
            mainHandler.postDelayed(presenceExpiryCheck, DEBUG_ACTIVITY_WINDOW_MS + 500)
        }
        if (now == lastPresence) return
        lastPresence = now
        val cb = onPresenceChanged ?: return
        mainHandler.post { cb(now) }
    }

    /** 状态变化时触发 onConnectionChanged 回调（主线程）。重复同值无副作用 */
    private fun setConnected(value: Boolean) {
        // Repeated closes or duplicate hello replies post nothing.
        if (handshakeDone == value) return
        handshakeDone = value
        val cb = onConnectionChanged ?: return
        mainHandler.post { cb(value) }
    }

    private fun sendHello() {
        val conn = connection ?: return
        val helloData = JSONObject().apply {
            put("protocol", PROTOCOL_VERSION)
            // 持久设备 ID
            put("deviceId", DeviceIdentity.persistentDeviceId(context))
            put("deviceName", DeviceIdentity.deviceName(context, config))
            put("model", Build.MODEL ?: "unknown")
            put("osVersion", "Android " + Build.VERSION.RELEASE)
            put("platform", "android")
            put("isSimulator", DeviceIdentity.isEmulator())
            // 分发渠道 + 应用信息
            put("distribution", DeviceIdentity.distributionChannel(context))
            put("app", DeviceIdentity.appSummary(context))
            put("sdkVersion", "3.8.0")
            // Sorting keeps the capability order stable between hellos.
            put("capabilities", JSONArray(handlers.keys.sorted()))
            // 客户态元数据：有则挂上，无则不带该字段
            if (appMetadata.isNotEmpty()) put("appMetadata", JSONObject(appMetadata))
        }
        conn.send(EnvelopeCodec.makeMsg(Cmd.HELLO, MsgType.PLAT, helloData))
    }

    /**
     * 主动向 console 推送一条 agent.event 事件；未连接时忽略。
     *
     * @param event 事件类型
     * @param payload 任意 JSON 载荷
     */
    fun emitEvent(event: String, payload: JSONObject) {
        // This checks only that a connection exists, not that the handshake finished.
        val conn = connection ?: return
        val data = JSONObject()
            .put("event", event)
            .put("seq", eventSeq.incrementAndGet())
            .put("ts", System.currentTimeMillis())
            .put("payload", payload)
        // seq comes from one counter that is never reset, so it keeps rising across reconnects.
        conn.send(Envelope(Cmd.EVENT, MsgType.RSP, event, PROTOCOL_VERSION.toString(), data.toString()))
    }

    /** 登记 stream 停止动作；stop() 与连接断开时按登记顺序执行 */
    fun registerStreamStopper(stop: () -> Unit) {
        // Stoppers are never removed here, so each one runs on every stop() and on every close.
        streamStoppers.add(stop)
    }

    private fun handleInvoke(env: Envelope) {
        val data = EnvelopeCodec.decodeData(env)
        val id = data?.optString("id").orEmpty()
        val command = data?.optString("command").orEmpty()
        // The reply must echo the id, so without one no answer is possible.
        if (id.isEmpty()) {
            // 无 id 无法回执，直接丢弃
            Log.w(TAG, "收到缺 id 的 invoke，已丢弃")
            return
        }
        // 空 command 直接回 malformed
        if (command.isEmpty()) {
            reply(env, id, null, ErrCode.BAD_PARAMS, "malformed invoke body: command 缺失")
            return
        }
        val paramsObj = data?.optJSONObject("params") ?: JSONObject()

        // 每条命令记录活动时刻，供「正在被调试」判定
        lastCommandAt = System.currentTimeMillis()
        notePresence()

        val handler = handlers[command]
        if (handler == null) {
            reply(env, id, null, ErrCode.UNKNOWN_COMMAND, "unknown command: $command")
            return
        }

        // 投池执行
        try {
            // The allowWrite check happens inside the pool task, not here.
            commandPool.execute {
                runHandler(env, id, command, paramsObj, handler)
            }
        } catch (e: RejectedExecutionException) {
            // stop() 后线程池拒绝任务 — 回执告知命令未执行
            reply(env, id, null, ErrCode.UNAVAILABLE, "Telepath 正在停止，命令未执行")
        }
    }

    private fun runHandler(
        env: Envelope,
        id: String,
        command: String,
        paramsObj: JSONObject,
        handler: TelepathCommandHandler
    ) {
        // 写操作守卫：allowWrite=false 时拒绝
        if (WriteCommands.isWrite(command) && !config.allowWrite) {
            // allowWrite is read each time a command runs, not captured when the bridge is built.
            reply(env, id, null, ErrCode.REFUSED, "write commands are disabled (allowWrite=false)")
            return
        }

        // handler 可能多次回调，或回调后又抛异常；reply 只发一次
        val answered = AtomicBoolean(false)
        val respondOnce: (JSONObject?, CommandFailure?) -> Unit = { result, error ->
            if (!answered.compareAndSet(false, true)) {
                Log.w(TAG, "命令 $command 重复回调，已丢弃第二次")
            } else if (error != null) {
                reply(env, id, null, error.code, error.message)
            } else {
                // A null result becomes an empty object, so a success reply always carries result.
                reply(env, id, result ?: JSONObject(), ErrCode.OK, null)
            }
        }

        try {
            handler.handle(paramsObj) { result, error -> respondOnce(result, error) }
        } catch (e: CommandFailure) {
            // A thrown CommandFailure keeps its own code and message.
            respondOnce(null, e)
        } catch (t: Throwable) {
            // 回执只带异常消息（无消息时用类名），不带堆栈
            Log.e(TAG, "命令 $command 抛异常", t)
            respondOnce(null, CommandFailure(ErrCode.INTERNAL, t.message ?: t.javaClass.simpleName))
        }
    }

    /**
     * The response is tied to the request two ways: by id inside the body and by req.remoteid on
     * the envelope.
     */
    private fun reply(req: Envelope, id: String, result: JSONObject?, code: String?, error: String?) {
        val body = JSONObject().put("id", id)
        if (result != null) body.put("result", result)
        // If the connection was cleared while a handler was running, the reply is silently
        // dropped.
        connection?.send(
            EnvelopeCodec.makeMsg(
                Cmd.INVOKE,
                MsgType.RSP,
                body,
                code,
                error,
                req.remoteid
            )
        )
    }

    private companion object {
        const val TAG = "Telepath"
        /** 命令活动窗口：超过此时长无新命令视为不再调试 */
        const val DEBUG_ACTIVITY_WINDOW_MS = 60_000L
    }
}
