/*
 * Registers the built-in remote commands on an AgentBridge and starts the log and network streams
 * that push events through it. Each handler answers through its respond callback, either with a
 * JSONObject and a null failure or with a null result and a CommandFailure. Handlers that read
 * views go through onMain, which runs them on the main looper and turns thrown exceptions into
 * failures. The log and net streams are stopped together by the stopper registered with the
 * bridge, and again by their own unsubscribe commands. Crash monitoring is reinstalled at
 * registration if it was armed earlier.
 */
package com.landerex.telepath.commands

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.landerex.telepath.CommandFailure
import com.landerex.telepath.TelepathConfig
import com.landerex.telepath.core.AgentBridge
import com.landerex.telepath.core.ErrCode
import com.landerex.telepath.feedback.FeedbackTrail
import com.landerex.telepath.internal.ActivityTracker
import com.landerex.telepath.internal.CrashRecorder
import com.landerex.telepath.internal.Density
import com.landerex.telepath.internal.LogStream
import com.landerex.telepath.internal.ScreenGeometry
import com.landerex.telepath.internal.UiSnapshot
import com.landerex.telepath.internal.net.NetStore
import org.json.JSONObject

internal val snapshot = UiSnapshot()

internal fun registerBuiltinCommands(context: Context, config: TelepathConfig, bridge: AgentBridge) {
    val app = context.applicationContext
    (app as? Application)?.let { ActivityTracker.install(it) }
    FeedbackTrail.install()

    // One LogStream per registration is shared by log.subscribe, log.unsubscribe and the stream
    // stopper, and each (ts, msg) it yields becomes a "log" event.
    val logStream = LogStream { ts, msg ->
        bridge.emitEvent("log", JSONObject().put("ts", ts).put("msg", msg))
    }
    // Whenever the bridge invokes this stopper, it ends both the log stream and the network
    // subscription.
    bridge.registerStreamStopper {
        logStream.stop()
        NetStore.unsubscribe()
    }
    // If start() returns false, the caller gets UNAVAILABLE instead of subscribed true.
    bridge.registerCommand("log.subscribe") { _, respond ->
        if (logStream.start()) respond(JSONObject().put("subscribed", true), null)
        else respond(null, CommandFailure(ErrCode.UNAVAILABLE, "日志流启动失败：logcat 可能被系统策略限制"))
    }
    bridge.registerCommand("log.unsubscribe") { _, respond ->
        logStream.stop()
        respond(JSONObject().put("subscribed", false), null)
    }
    bridge.registerCommand("net.subscribe") { _, respond ->
        NetStore.subscribe { bridge.emitEvent("net", it) }
        val result = JSONObject().put("subscribed", true)
        // Subscribing still succeeds when no capture stack is registered, and the note tells the
        // caller that no events will arrive in that case.
        if (NetStore.stacks().isEmpty()) result.put(
            "note",
            "本进程尚未接入任何抓包通道，订阅成功但不会有事件：OkHttp 需宿主加一行 addInterceptor(Telepath.networkInterceptor())",
        )
        respond(result, null)
    }
    bridge.registerCommand("net.unsubscribe") { _, respond ->
        NetStore.unsubscribe()
        respond(JSONObject().put("subscribed", false), null)
    }

    bridge.registerCommand("app.info") { _, respond -> respond(appInfo(context), null) }
    bridge.registerCommand("app.plist") { _, respond -> respond(appManifest(context), null) }
    bridge.registerCommand("device.time") { _, respond -> respond(deviceTime(context), null) }

    // crash：若此前已开启监控，注册时自动装上。
    CrashRecorder.installIfArmed(context)
    // The "enabled" key must be present, and the reply reports the armed state read back from
    // CrashRecorder rather than echoing the request.
    bridge.registerCommand("crash.record") { p, respond ->
        if (!p.has("enabled")) respond(null, CommandFailure(ErrCode.BAD_PARAMS, "crash.record 需要 enabled"))
        else {
            CrashRecorder.setArmed(context, p.optBoolean("enabled"))
            respond(JSONObject().put("monitoring", CrashRecorder.isArmed(context)), null)
        }
    }
    bridge.registerCommand("crash.list") { p, respond ->
        respond(CrashRecorder.list(context, p.optInt("limit", 20).coerceIn(1, 200)), null)
    }
    bridge.registerCommand("crash.detail") { p, respond ->
        val id = p.optString("id")
        if (id.isEmpty()) respond(null, CommandFailure(ErrCode.BAD_PARAMS, "crash.detail 需要 id"))
        else {
            val d = CrashRecorder.detail(context, id)
            // An id with no matching record is reported as BAD_PARAMS, not as an empty result.
            if (d == null) respond(null, CommandFailure(ErrCode.BAD_PARAMS, "找不到崩溃记录：$id"))
            else respond(d, null)
        }
    }
    bridge.registerCommand("perf.snapshot") { _, respond -> perfSnapshot(context, respond) }

    // 数据操作三套（defaults / sandbox / db）：方法在 DataCommands。
    bridge.registerCommand("defaults.dump") { p, respond -> respond(DataCommands.defaultsDump(context, p), null) }
    bridge.registerCommand("defaults.get") { p, respond -> respond(DataCommands.defaultsGet(context, p), null) }
    bridge.registerCommand("defaults.set") { p, respond -> respond(DataCommands.defaultsSet(context, p), null) }
    bridge.registerCommand("defaults.delete") { p, respond -> respond(DataCommands.defaultsDelete(context, p), null) }

    bridge.registerCommand("sandbox.list") { p, respond -> respond(DataCommands.sandboxList(context, p), null) }
    bridge.registerCommand("sandbox.read") { p, respond -> respond(DataCommands.sandboxRead(context, p), null) }
    bridge.registerCommand("sandbox.delete") { p, respond -> respond(DataCommands.sandboxDelete(context, p), null) }

    bridge.registerCommand("db.files") { _, respond -> respond(DataCommands.dbFiles(context), null) }
    bridge.registerCommand("db.tables") { p, respond -> respond(DataCommands.dbTables(context, p), null) }
    bridge.registerCommand("db.query") { p, respond -> respond(DataCommands.dbQuery(context, p), null) }

    bridge.registerCommand("device.info") { _, respond -> respond(deviceInfo(context), null) }
    bridge.registerCommand("ui.currentVC") { _, respond ->
        onMain(respond) { currentVC() }
    }

    bridge.registerCommand("log.recent") { p, respond -> respond(logRecent(p), null) }

    bridge.registerCommand("ui.tree") { p, respond ->
        onMain(respond) { uiTree(context, p) }
    }
    // These commands receive respond directly and answer on their own schedule instead of
    // returning a value here.
    bridge.registerCommand("ui.tap") { p, respond -> uiTapAsync(context, p, respond) }

    bridge.registerCommand("ui.input") { p, respond -> uiInputAsync(p, respond) }
    bridge.registerCommand("ui.swipe") { p, respond -> uiSwipeAsync(context, p, respond) }
    bridge.registerCommand("ui.pinch") { p, respond -> uiPinchAsync(context, p, respond) }
    bridge.registerCommand("ui.describe") { p, respond ->
        onMain(respond) { uiDescribe(context, p) }
    }
    bridge.registerCommand("ui.find") { p, respond ->
        onMain(respond) { uiFind(context, p) }
    }
    bridge.registerCommand("screen.shot") { p, respond -> screenShot(context, p, respond) }
    bridge.registerCommand("net.list") { p, respond ->
        val limit = p.optInt("limit", 50).coerceIn(1, 500)
        val contains = p.optString("urlContains").takeIf { it.isNotEmpty() }
        val since = if (p.has("since")) p.optLong("since") else null
        respond(NetStore.list(limit, contains, since), null)
    }
    bridge.registerCommand("net.replay") { p, respond -> netReplay(p, respond) }
    bridge.registerCommand("net.detail") { p, respond ->
        val id = p.optString("id")
        if (id.isEmpty()) respond(null, CommandFailure(ErrCode.BAD_PARAMS, "net.detail 需要 id"))
        else {
            // A non-positive maxBody falls back to 64 KiB, so 0 or -5 becomes 65536, while a
            // negative bodyOffset is raised to 0.
            val maxBody = p.optInt("maxBody", 64 * 1024).let { if (it > 0) it else 64 * 1024 }
            val bodyOffset = p.optInt("bodyOffset", 0).coerceAtLeast(0)
            val d = NetStore.detail(id, maxBody, bodyOffset)
            if (d == null) respond(null, CommandFailure(ErrCode.BAD_PARAMS, "record not found (buffer may have rotated)"))
            else respond(d, null)
        }
    }
}

/**
 * The lambdas are crossinline because they run inside the posted Runnable, so respond is called
 * later on the main thread, exactly once. A CommandFailure is passed through unchanged, and any
 * other Throwable becomes INTERNAL with its message or, if it has none, its simple class name.
 */
private inline fun onMain(crossinline respond: (JSONObject?, CommandFailure?) -> Unit, crossinline body: () -> JSONObject) {
    mainHandler.post {
        var result: JSONObject? = null
        var fail: CommandFailure? = null
        try { result = body() }
        catch (e: CommandFailure) { fail = e }
        catch (t: Throwable) { fail = CommandFailure(ErrCode.INTERNAL, t.message ?: t.javaClass.simpleName) }
        respond(result, fail)
    }
}

/**
 * Density is derived from the screen geometry together with the activity that ActivityTracker
 * currently reports.
 */
internal fun densityOf(context: Context): Density =
    ScreenGeometry.density(context, ActivityTracker.current())

/**
 * This handler is bound to the main looper and is what onMain posts to.
 */
internal val mainHandler = Handler(Looper.getMainLooper())
