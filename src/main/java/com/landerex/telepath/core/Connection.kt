/*
 * Keeps one device WebSocket open to a workspace and reconnects with jittered exponential backoff
 * when it drops. Every public call and every socket or network event is re-posted onto one daemon
 * scheduler thread, so the mutable fields are touched only there and need no locks. Each new
 * socket gets a generation number, and its listener drops any event whose number is no longer
 * current. A disconnect clears the socket, heartbeat and reassembly state, tells the Listener, and
 * either schedules a retry or stops for good on a terminal close code. A connection that stays
 * open 20 seconds resets the backoff counters.
 */
package com.landerex.telepath.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log

import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import kotlin.random.Random

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * WebSocket 连接管理：指数退避 + 抖动重连 + OkHttp 心跳。
 *
 * 所有状态在 [scheduler] 单线程上运行，无需加锁。
 */
class Connection(
    private val context: Context,
    private val url: String,
    private val workspaceKey: String,
    private val listener: Listener,
) {
    /**
     * All three callbacks run on the scheduler thread, because SocketListener invokes them from
     * inside post.
     */
    interface Listener {
        /** 连接已打开（已发送 role/key/v） */
        fun onOpen()

        /** 收到完整的一条消息（分片已在内部重组） */
        fun onEnvelope(env: Envelope)

        /** 连接已关闭（对端断开、错误、被服务端拒绝或配额拒绝） */
        fun onClosed(code: Int, reason: String)
    }

    /**
     * A single thread makes every state change sequential; once stop() shuts it down, post() drops
     * later work.
     */
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "telepath-conn").apply { isDaemon = true }
    }

    private val client = OkHttpClient.Builder()
        // 3 分钟一次 ping
        .pingInterval(PING_INTERVAL_SEC, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS) // 超时交给 ping，别服务端一安静就误杀
        .build()

    /**
     * Buffers message fragments between frames; cleared on open, on disconnect and on stop so
     * fragments never carry over to another socket.
     */
    private val assembler = ChunkAssembler()

    /**
     * Non-null only while a socket is open or opening; send, heartbeat, markStable and the network
     * callback all use null to mean disconnected.
     */
    private var socket: WebSocket? = null
    private var started = false
    /**
     * Consecutive reconnect attempts, used as the backoff exponent; reset by start() and
     * markStable().
     */
    private var failures = 0
    private var reconnectTask: ScheduledFuture<*>? = null
    private var stableTask: ScheduledFuture<*>? = null
    private var heartbeatTask: ScheduledFuture<*>? = null

    /** 每次真正发起一条新连接就 +1；事件处理前比对，挡住过期/串台事件。 */
    private var generation = 0L

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /** 服务端明确拒绝～重连也进不来 → 不死循环 */
    private var refusedByServer = false

    /** 上次因配额被拒 → 退避地板抬到 5 分钟 */
    private var quotaRejected = false

    /** 本会话是否建立过连接 → 决定用「冷启动 5 分钟」还是「断线 30 秒」上限 */
    private var everConnected = false

    /**
     * onClosing and onClosed can both arrive for one socket; this flag lets only the first one
     * notify the listener and schedule a retry. connectNow() resets it.
     */
    private var closeHandled = false

    /**
     * Calling it again while running only clears the refusal and quota state and the failure
     * count, and reconnects at once only if the server had refused and no socket exists.
     */
    fun start() = post {
        val wasRefused = refusedByServer
        refusedByServer = false
        quotaRejected = false
        failures = 0
        if (started) {
            // 已启动但重连无望 + socket 已死 → 立即重连
            if (wasRefused && socket == null) {
                Log.i(TAG, "已清除拒绝状态，立即重连")
                connectNow()
            }
            return@post
        }
        started = true
        everConnected = false
        registerNetworkCallback()
        connectNow()
    }

    fun stop() = post {
        started = false
        cancelReconnect()
        stopHeartbeat()
        unregisterNetworkCallback()
        // Bumping the generation makes the canceled socket's late events fail isCurrent and get
        // ignored.
        generation++
        socket?.cancel()
        socket = null
        assembler.clear()
        // 释放 OkHttp 内部线程池（多个 Connection 时避免泄漏）
        runCatching {
            client.dispatcher.executorService.shutdown()
            client.connectionPool.evictAll()
        }
        // Runs inside a task on this same scheduler; anything posted afterwards is rejected and
        // logged in post().
        scheduler.shutdown() // 停掉单线程，避免后台堆积空闲线程
    }

    /**
     * Messages sent while disconnected are dropped, not queued.
     */
    fun send(env: Envelope) = post {
        val ws = socket
        if (ws == null) {
            Log.d(TAG, "未连接，丢弃 ${env.cmd}")
            return@post
        }
        for (frame in EnvelopeCodec.split(env)) {
            // OkHttp returns false when its outgoing buffer is full or the socket is closing; the
            // loop stops there, so the rest of this envelope's frames are not sent.
            if (!ws.send(frame)) {
                Log.w(TAG, "发送失败（缓冲区已满或连接正在关闭）：${env.cmd}")
                break
            }
        }
    }

    // ── 内部 ──────────────────────────────────────────────

    internal fun post(block: () -> Unit) {
        // Every entry point goes through here, so callers on any thread never touch state
        // directly.
        try {
            scheduler.execute(block)
        } catch (_: RejectedExecutionException) {
            // stop() 已 shutdown 的单线程：丢弃本次调度即可，不影响 UI 线程
            Log.d(TAG, "连接已停止，丢弃一次调度")
        }
    }

    private fun isCurrent(gen: Long) = gen == generation

    private fun connectNow() {
        if (!started) return
        cancelReconnect()
        // The new generation is captured by this socket's listener; stale callbacks from older
        // sockets then fail isCurrent.
        generation++
        closeHandled = false
        val gen = generation

        val fullUrl = buildUrl()
        // 只记录不含密钥的地址
        Log.i(TAG, "连接 $url")

        val request = Request.Builder().url(fullUrl).build()
        socket = client.newWebSocket(request, SocketListener(gen))
    }

    private fun buildUrl(): String {
        // A URL that already has a query gets the parameters appended with '&'; otherwise they
        // start with '?'. The key is URL-encoded, and only the bare url is logged.
        val sep = if ('?' in url) "&" else "?"
        return url + sep +
            "role=device" +
            "&key=" + URLEncoder.encode(workspaceKey, "UTF-8") +
            // v=2 → 启用消息分片
            "&v=$PROTOCOL_VERSION"
    }

    private inner class SocketListener(private val gen: Long) : WebSocketListener() {

        override fun onOpen(webSocket: WebSocket, response: Response) = post {
            if (!isCurrent(gen)) return@post
            Log.i(TAG, "已连接")
            assembler.clear()
            stableTask?.cancel(false)
            // markStable fires only if no disconnect cancels this task within STABLE_AFTER_MS.
            stableTask = scheduler.schedule(::markStable, STABLE_AFTER_MS, TimeUnit.MILLISECONDS)
            listener.onOpen()
            startHeartbeat()
        }

        override fun onMessage(webSocket: WebSocket, text: String) = post {
            if (!isCurrent(gen)) return@post
            val parsed = EnvelopeCodec.parse(text)
            if (parsed == null) {
                Log.w(TAG, "收到读不懂的帧，已忽略")
                return@post
            }
            // 分片重组：完整消息返回 Envelope，分片帧返回 null
            val env = assembler.feed(parsed) ?: return@post
            listener.onEnvelope(env)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = post {
            if (!isCurrent(gen)) return@post
            Log.w(TAG, "连接失败：${t.message}")
            // 把 HTTP 层拒绝映射成关闭码，避免把 401 当成网络断线重连
            val code = when (response?.code) {
                401 -> 4401
                429 -> CLOSE_QUOTA
                else -> response?.code ?: -1
            }
            handleDisconnected(code, t.message ?: "failure")
        }

        // 主动回一个对等的 close，才能收到 onClosed（收不到它，连接会卡在 CLOSING 永远重不了连）。
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = post {
            if (!isCurrent(gen)) return@post
            Log.i(TAG, "服务端关闭连接：$code $reason")
            runCatching { webSocket.close(1000, null) }
            handleDisconnected(code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = post {
            if (!isCurrent(gen)) return@post
            Log.i(TAG, "连接关闭：$code $reason")
            handleDisconnected(code, reason)
        }
    }

    /**
     * Resetting here, not on open, means a socket that drops within 20 seconds keeps growing the
     * backoff.
     */
    private fun markStable() {
        if (socket == null) return
        failures = 0
        everConnected = true
        quotaRejected = false
        Log.d(TAG, "连接已稳定，退避计数归零")
    }

    private fun handleDisconnected(code: Int, reason: String) {
        if (closeHandled) return
        closeHandled = true
        socket = null
        stableTask?.cancel(false)
        stableTask = null
        stopHeartbeat()
        assembler.clear()

        // Terminal codes set refusedByServer, which makes scheduleReconnect return at once; only
        // start() clears it.
        val refused = code in TERMINAL_CLOSE_CODES
        when {
            refused -> {
                // 服务端明确拒绝，重连无望 → 停
                refusedByServer = true
                Log.e(TAG, "服务端明确拒绝（$code：$reason），不再自动重连；修正配置后重新调用 Telepath.start()")
            }
            code == CLOSE_QUOTA -> {
                quotaRejected = true
                Log.w(TAG, "被配额拒绝（4429：$reason），改走长退避")
            }
        }

        listener.onClosed(code, reason)
        scheduleReconnect()
    }

    /**
     * Worked example: the third failure gives 500 shl 2 = 2000, capped = 2000, and a delay between
     * 1000 and 2000 ms. With quotaRejected set, the 5-minute floor is applied after the ceiling,
     * so it wins even over the 30-second cap.
     */
    private fun scheduleReconnect() {
        if (!started || refusedByServer) return
        cancelReconnect()
        failures += 1
        val quotaFloor = if (quotaRejected) QUOTA_BACKOFF_MS else 0L
        val ceiling = if (everConnected) BACKOFF_CAP_MS else COLD_BACKOFF_MS
        // 指数增长，按上限截断、不低于配额地板，再在 [capped/2, capped] 内抖动
        val exp = BACKOFF_BASE_MS shl minOf(failures - 1, 16)
        val capped = minOf(exp, ceiling).coerceAtLeast(quotaFloor)
        // Random.nextLong(capped / 2 + 1) returns 0 to capped/2, so the delay spans capped/2 to
        // capped inclusive.
        val delay = capped / 2 + Random.nextLong(capped / 2 + 1)
        Log.i(TAG, "第 $failures 次重连将在 ${delay}ms 后")
        reconnectTask = scheduler.schedule(::connectNow, delay, TimeUnit.MILLISECONDS)
    }

    private fun cancelReconnect() {
        reconnectTask?.cancel(false)
        reconnectTask = null
    }

    // ── 网络状态监听 ──────────────────────────────────────

    private fun registerNetworkCallback() {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = post {
                // Reconnects right away only when idle and not refused; connectNow cancels any
                // pending backoff, but the failure count is kept.
                if (!started || socket != null || refusedByServer) return@post
                Log.i(TAG, "网络恢复，立即重连")
                connectNow()
            }
        }
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        runCatching {
            cm.registerNetworkCallback(req, cb)
            networkCallback = cb
        }.onFailure { Log.w(TAG, "网络状态监听注册失败：${it.message}") }
    }

    private fun unregisterNetworkCallback() {
        val cb = networkCallback ?: return
        networkCallback = null
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        runCatching { cm.unregisterNetworkCallback(cb) }
    }

    // ── 应用层心跳 ─────────────────────────────────────────
    // 在 OkHttp ping 之外，周期发一条应用层 msg 保活。
    private fun startHeartbeat() {
        // Sends one heartbeat at once, then one every HEARTBEAT_INTERVAL_MS; stopping first
        // prevents two schedules after a reconnect.
        stopHeartbeat()
        sendHeartbeat()
        // The runCatching keeps the periodic task alive, because a scheduled executor stops
        // repeating a task once it throws.
        heartbeatTask = scheduler.scheduleWithFixedDelay({
            runCatching { sendHeartbeat() }
                .onFailure { Log.w(TAG, "心跳发送失败：${it.message}") }
        }, HEARTBEAT_INTERVAL_MS, HEARTBEAT_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    private fun sendHeartbeat() {
        val ws = socket ?: return
        ws.send(EnvelopeCodec.encode(EnvelopeCodec.makeMsg(Cmd.HEARTBEAT, MsgType.PLAT)))
    }

    private fun stopHeartbeat() {
        heartbeatTask?.cancel(false)
        heartbeatTask = null
    }

    private companion object {
        const val TAG = "Telepath"

        val PING_INTERVAL_SEC = TimeUnit.MINUTES.toSeconds(3)
        val HEARTBEAT_INTERVAL_MS = TimeUnit.MINUTES.toMillis(3)

        const val BACKOFF_BASE_MS = 500L
        const val BACKOFF_CAP_MS = 30_000L
        val QUOTA_BACKOFF_MS = TimeUnit.MINUTES.toMillis(5)

        /** 服务端明确拒绝的关闭码：收到后不再自动重连 */
        val TERMINAL_CLOSE_CODES = setOf(4400, 4401, 4403, 4404)
        const val CLOSE_QUOTA = 4429

        /**
         * Ceiling used before the first stable connection in a session; after that the 30-second
         * BACKOFF_CAP_MS applies.
         */
        val COLD_BACKOFF_MS = TimeUnit.MINUTES.toMillis(5)
        val STABLE_AFTER_MS = TimeUnit.SECONDS.toMillis(20)
    }
}
