/*
 * Handles three commands: capturing the foreground Activity's window as an image, re-sending a
 * recorded network request, and reading recent logcat lines. screenShot and netReplay return at
 * once and deliver their result later through the respond callback; logRecent returns its JSON
 * directly and reports failure by throwing CommandFailure. screenShot passes the encoded image to
 * buildShotResult, which adds coordinate geometry and notes. netReplay overlays the caller's
 * params on a template from NetStore, and after the call it reads NetStore's newest record id.
 */
package com.landerex.telepath.commands

import android.app.Activity
import android.content.Context
import com.landerex.telepath.CommandFailure
import com.landerex.telepath.core.ErrCode
import com.landerex.telepath.internal.ActivityTracker
import com.landerex.telepath.internal.Density
import com.landerex.telepath.internal.LogReader
import com.landerex.telepath.internal.ScreenGeometry
import com.landerex.telepath.internal.ScreenShot
import com.landerex.telepath.internal.net.NetStore
import com.landerex.telepath.internal.net.ReplayClient
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

// log.recent / net.replay / screen.shot 命令处理器。screen.shot 与 net.replay 通过 respond 异步回结果。

/**
 * screen.shot —— 截当前前台 Activity 的 window。坐标空间：图片像素 × pixelToLogical 即逻辑坐标；
 * 截的是 window 时再加 origin（window 在屏幕里的位置）才是 ui.tap 用的屏幕逻辑坐标。
 *
 * 硬前提：App 必须在前台（有当前 Activity 且处于前台）。否则拍不到真实画面，返回 1503，不造图。
 *
 * 默认 quality 0.7、maxDim 1334。
 */
internal fun screenShot(context: Context, params: JSONObject, respond: (JSONObject?, CommandFailure?) -> Unit) {
    // The quality fraction becomes a truncated integer percentage, so 0.5 gives 50.
    val quality = (params.optDouble("quality", 0.7) * 100).toInt()
    val maxDim = params.optInt("maxDim", 1334)

    // 用 once 包一层，保证只 respond 一次。
    val answered = AtomicBoolean(false)
    // The outer catch and the capture callback's own catch could both report, and once lets only
    // the first report through.
    val once: (JSONObject?, CommandFailure?) -> Unit = { result, failure ->
        if (answered.compareAndSet(false, true)) respond(result, failure)
    }

    // Nothing here runs on the calling thread, so the result reaches the caller only through once.
    mainHandler.post {
        val activity = ActivityTracker.current()
        // 前台命题：有当前 Activity 且在前台才是"App 在前台、当前可见 window"。否则拍不到真实画面。
        if (activity == null || !ActivityTracker.isForeground()) {
            once(null, CommandFailure(ErrCode.UNAVAILABLE, "App 当前不在前台，拍不到真实画面"))
            return@post
        }
        val density = ScreenGeometry.density(context, activity)
        try {
            // The callback may run after this try has exited, so it catches its own exceptions
            // instead of relying on the outer catch.
            ScreenShot.capture(activity.window, density, quality, maxDim) { shot, err ->
                try {
                    if (shot == null) {
                        once(null, CommandFailure(ErrCode.UNAVAILABLE, err ?: "截图失败"))
                        return@capture
                    }
                    once(buildShotResult(context, activity, density, shot), null)
                } catch (t: Throwable) {
                    once(null, CommandFailure(ErrCode.INTERNAL, t.message ?: t.javaClass.simpleName))
                }
            }
        } catch (t: Throwable) {
            // 任何异常都映成带原因的失败
            once(null, CommandFailure(ErrCode.INTERNAL, t.message ?: "截图失败"))
        }
    }
}

/** 把拿到的已编码 [shot] 组装成 screen.shot 的 JSON 结果，并标注 window 偏移。 */
private fun buildShotResult(context: Context, activity: Activity, density: Density, shot: ScreenShot.Shot): JSONObject {
    val screen = ScreenGeometry.screenBoundsPx(context, activity)
    val window = ScreenGeometry.windowRectPx(activity.window.decorView)
    // window 原点（屏幕逻辑坐标 dp，与 ui.tap 同空间）：图上一点加它 ≈ 屏幕坐标
    val originX = round1(density.toDp(window.left))
    val originY = round1(density.toDp(window.top))
    // A 1080x2400 window at (0,0) on a 1080x2400 screen counts as "screen". A window placed at
    // (0,120) counts as "window", and its origin must then be added to image coordinates.
    val isScreenSpace = window.left == 0 && window.top == 0 &&
            window.width() == screen.width() && window.height() == screen.height()

    val out = JSONObject()
        .put("format", "jpeg")
        .put("width", shot.widthPx)
        .put("height", shot.heightPx)
        .put("logicalWidth", shot.logicalWidth)
        .put("logicalHeight", shot.logicalHeight)
        .put("coordinateSpace", if (isScreenSpace) "screen" else "window")
        .put("origin", JSONArray().put(originX).put(originY))
        .put("pixelToLogical", shot.logicalWidth.toDouble() / shot.widthPx)
        .put("method", shot.method)
        .put("base64", shot.base64)

    val notes = ArrayList<String>()
    shot.note?.let { notes.add(it) }

    // window 不占整块屏幕 → 坐标空间是 window-local
    if (!isScreenSpace) {
        notes.add("本图拍的是当前窗口，不是整块屏幕：窗口原点在 (${originX}, ${originY}) dp。" +
                "图上量出的坐标要加上 origin 才是 ui.tree / ui.tap 用的屏幕逻辑坐标")
    }
    // 可见但没进图里的窗口（弹窗 Dialog / PopupWindow 等）——只提示存在，坐标走 ui.tree。
    val extra = ActivityTracker.visibleRootViews().size - 1
    if (extra > 0) {
        notes.add("当前还有 $extra 个可见窗口（Dialog / PopupWindow 等）未包含在本图中，但它们在 ui.tree 里")
    }
    // Notes are joined with a full-width semicolon, and the "note" key is left out entirely when
    // there are none.
    if (notes.isNotEmpty()) out.put("note", notes.joinToString("；"))
    return out
}

internal fun netReplay(params: JSONObject, respond: (JSONObject?, CommandFailure?) -> Unit) {
    val id = params.optString("id")
    // optString yields "" for a missing key, so an absent id is rejected here.
    if (id.isEmpty()) { respond(null, CommandFailure(ErrCode.BAD_PARAMS, "net.replay 需要 id")); return }
    val tpl = NetStore.template(id)
        ?: run { respond(null, CommandFailure(ErrCode.BAD_PARAMS, "record not found (buffer may have rotated)")); return }

    // body 的来源：显式传了 params.body 就用它；否则用原始 body，但原始 body 只在被完整采集
    // （bodyComplete）时才可信。采不全时拒绝，要求调用方显式传 body。
    val explicitBody = if (params.has("body")) params.optString("body") else null
    // A template whose body was not fully captured can be replayed only when the caller supplies a
    // body, even an empty string.
    if (!tpl.bodyComplete && explicitBody == null) {
        respond(null, CommandFailure(ErrCode.UNAVAILABLE,
            "这条记录的请求体没有被完整采到（一次性流或超过采集上限），拿半截 body 重放等于向服务端发一个 App 从未发出过的请求。" +
            "要重放请显式传 body"))
        return
    }

    // The blocking HTTP call runs on a daemon thread, and respond is invoked from that thread.
    Thread {
        try {
            val method = params.optString("method").ifEmpty { tpl.method }
            val url = params.optString("url").ifEmpty { tpl.url }
            // The template's headers are copied, then caller headers override them. A JSON null
            // value removes a header, e.g. {"Cookie": null} drops Cookie.
            val headers = LinkedHashMap<String, String>(tpl.headers)
            params.optJSONObject("headers")?.let { o ->
                val keys = o.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    if (o.isNull(k)) headers.remove(k) else headers[k] = o.optString(k)
                }
            }
            // An explicit body always wins over the recorded bytes, even when it is an empty
            // string.
            val bodyBytes: ByteArray? = when {
                explicitBody != null -> explicitBody.toByteArray(Charsets.UTF_8)
                else -> tpl.body
            }
            // body 语义：有非空字节才发真实 body；否则只有 POST/PUT/PATCH/DELETE 补一个空 body，
            // 其余方法不带 body。原始 Content-Type 仍经 headers 保留。
            val upperMethod = method.uppercase()
            // A GET with no bytes sends no body, while a DELETE with no bytes sends a zero-length
            // body. The null media type leaves Content-Type to the copied headers.
            val body: RequestBody? = when {
                bodyBytes != null && bodyBytes.isNotEmpty() ->
                    RequestBody.create(null, bodyBytes)
                upperMethod in setOf("POST", "PUT", "PATCH", "DELETE") ->
                    RequestBody.create(null, ByteArray(0))
                else -> null
            }

            val builder = Request.Builder().url(url)
                .method(upperMethod, body)
            headers.forEach { (k, v) ->
                // host/content-length 由 OkHttp 接管；addHeader 拒绝的非法头直接跳过，
                // 不让一个脏头把整个重放抛没
                if (k.equals("host", true) || k.equals("content-length", true)) return@forEach
                // A header that addHeader rejects is silently skipped, and the remaining headers
                // are still added.
                runCatching { builder.addHeader(k, v) }
            }

            val t0 = System.nanoTime()
            // The duration covers only the time until execute returns. The response body is never
            // read, and use closes it.
            ReplayClient.client.newCall(builder.build()).execute().use { rsp ->
                val durationMs = (System.nanoTime() - t0) / 1_000_000
                // This takes whatever record is newest in NetStore right after the call. When the
                // list is empty, newRecordId is omitted.
                val newest = NetStore.list(1, null, null).optJSONArray("records")
                    ?.let { if (it.length() > 0) it.getJSONObject(0).optString("id") else null }
                val out = JSONObject()
                    .put("replayed", true)
                    .put("status", rsp.code)
                    .put("durationMs", durationMs)
                if (newest != null) out.put("newRecordId", newest)
                respond(out, null)
            }
        } catch (t: Throwable) {
            respond(null, CommandFailure(ErrCode.INTERNAL, "重放失败：${t.message ?: t.javaClass.simpleName}"))
        }
    }.apply { isDaemon = true; name = "telepath-replay" }.start()
}

internal fun logRecent(params: JSONObject): JSONObject {
    return try {
        // The limit is clamped, so 0 becomes 1 and 10000 becomes 5000.
        val limit = params.optInt("limit", 200).coerceIn(1, 5000)
        // An empty contains becomes null, which passes no filter to LogReader.
        val contains = params.optString("contains").ifEmpty { null }
        val r = LogReader.read(
            limit,
            contains,
            params.optBoolean("caseSensitive", false),
            if (params.has("since")) params.optLong("since") else null,
        )
        // The sources array is added to the JSONObject returned by LogReader, and that same object
        // is returned.
        r.put("sources", JSONArray().put("logcat"))
    } catch (e: LogReader.Unavailable) {
        // LogReader's Unavailable is rethrown as an UNAVAILABLE failure carrying its reason.
        throw CommandFailure(ErrCode.UNAVAILABLE, e.reason)
    }
}
