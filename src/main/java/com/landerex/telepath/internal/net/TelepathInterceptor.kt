/*
 * Mirrors each OkHttp call that passes through this interceptor into NetStore. A record is begun
 * with the method, URL and request headers, and the request body is copied when its kind and size
 * allow it. The call then proceeds, and the status, headers, content type, timing and a capped
 * copy of the response body are filled in. The request phase and the response phase each run in
 * their own try, so a capture failure only marks the record as uncaptured while the host still
 * gets the original response or exception. Every record that begin returns is emitted once, either
 * on the IOException path or after the response phase.
 */
package com.landerex.telepath.internal.net

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer
import java.io.IOException

/**
 * 抓包核心：一个 OkHttp 拦截器，把经过本进程的请求与响应镜像到 [NetStore]。
 *
 * 关键约束——**绝不能干扰宿主正常网络通信**：
 *  - 采集出任何问题，只降级那一条记录，绝不影响请求本身的发送、响应的返回；
 *  - 请求 / 响应的**正文只做镜像**（[okio.Buffer]/[Response.peekBody] 读出的字节数组副本），
 *    向宿主交还的永远是**原始、未被消费且未被破坏**的那一份；
 *  - 正文体积设硬上限，防止 OOM：一次性请求体（`isOneShot`）与声明大小超限的请求体不读取，
 *    只记元数据并标注跳过原因；其余超限正文只保留上限以内的部分并标记截断。
 *
 * 使用方法：配置 `OkHttpClient` 时 `.addInterceptor(TelepathInterceptor())`。
 */
class TelepathInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // 采集是纯加法的：请求采集步骤都包在 try 里，失败只降级这一条记录，
        // 并把异常记成“跳过原因”——绝不让采集故障伤及宿主发出去的请求。
        NetStore.noteStack("okhttp")                                         // 自识别：记下 okhttp 栈
        // begun holds the record as soon as begin returns, so a throw from header or body capture
        // still leaves a record to finish; rec is null only when begin itself threw.
        var begun: NetStore.Record? = null
        val rec = try {
            NetStore.begin(request.method, request.url.toString(), "okhttp").also { r ->
                begun = r
                // Header values that share a name are joined into one string, so a header sent
                // twice as a and b is stored as "a, b".
                r.reqHeaders = request.headers.toMultimap().mapValues { it.value.joinToString(", ") }
                captureRequestBody(request, r)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "抓包：请求采集失败，已放行 —— ${t.message}")
            NetStore.notePassthrough("请求采集失败：${t.javaClass.simpleName}")
            // 已登记的记录不丢下：降级为没采到 body，照常补完状态
            begun?.apply { bodyCaptured = false }
        }

        // Timing starts after request capture, so durationMs does not include the time spent
        // copying the request body.
        val startNs = System.nanoTime()
        // 向宿主交还原始执行结果（成功或异常都原样透传），只在旁路记下发生了什么。
        val response = try {
            chain.proceed(request)
        } catch (e: IOException) {
            rec?.let {
                // Nanoseconds divided by 1_000_000 give whole milliseconds; for example, 2_500_000
                // ns is recorded as 2.
                it.durationMs = (System.nanoTime() - startNs) / 1_000_000
                it.failed = true
                it.error = e.message ?: e.javaClass.simpleName
                NetStore.emit(it)                                            // 记下失败的这一条
            }
            throw e                                                          // 必须把异常原样交给宿主自己处理
        }

        if (rec == null) return response                                     // 上面整条记录没建起来，只放行
        try {
            rec.durationMs = (System.nanoTime() - startNs) / 1_000_000
            rec.status = response.code
            rec.rspHeaders = response.headers.toMultimap().mapValues { it.value.joinToString(", ") }
            // mime stays null when the response has no body or the body declares no content type.
            rec.mime = response.body?.contentType()?.toString()
            captureResponseBody(response, rec)
        } catch (t: Throwable) {
            Log.w(TAG, "抓包：响应采集失败 —— ${t.message}")
            rec.bodyCaptured = false                                         // 正文没记上，但记录本身保留
        }
        NetStore.emit(rec)                                                   // 记下完成的这一条
        return response                                                      // 返回的仍是原始 response
    }

    /** 读出请求体里的**一份字节副本**记录下来；无体 / 一次性 / 声明超限都只记元数据并标注原因（防 OOM）。 */
    private fun captureRequestBody(request: Request, rec: NetStore.Record) {
        val body = request.body ?: return
        val declared = body.contentLength()
        // An unknown length (-1) is stored as 0 here; the copy branch below replaces it with the
        // real byte count.
        rec.reqSize = declared.takeIf { it >= 0 } ?: 0L
        when {
            // One-shot is checked first, so a one-shot body is skipped even when its declared size
            // is small.
            body.isOneShot() -> {
                rec.bodyCaptured = false
                NetStore.notePassthrough("请求体是一次性流（isOneShot），读取会破坏宿主的发送")
            }
            declared > MAX_BODY_BYTES -> {
                rec.bodyCaptured = false
                rec.reqBodyCaptureTruncated = true
                NetStore.notePassthrough("请求体超过采集上限 ${MAX_BODY_BYTES} 字节")
            }
            else -> {
                val buf = Buffer()
                body.writeTo(buf)                  // Buffer 是中介，原请求体不被消费（RequestBody 可重复写出）
                val data = buf.readByteArray()     // 这是一份独立的字节数组副本，镜像它绝不碰宿主那一份
                rec.reqSize = data.size.toLong()
                // A body of unknown length that writes 300_000 bytes keeps reqSize at 300_000,
                // while reqBody holds only the first MAX_BODY_BYTES of them.
                rec.reqBody = if (data.size > MAX_BODY_BYTES) {   // contentLength 无已知值时的兜底截断
                    rec.reqBodyCaptureTruncated = true
                    data.copyOf(MAX_BODY_BYTES)
                } else data
            }
        }
    }

    /**
     * 用 [Response.peekBody] 只窥探最多 [MAX_BODY_BYTES] + 1 字节（事件流不窥探）：它不消费原始 response 的 body 源，
     * 此处只记这份副本，[rspSize] 取响应的完整声明大小（未知时取副本大小），
     * 向宿主交还的仍是没人碰过的原体。
     */
    private fun captureResponseBody(response: Response, rec: NetStore.Record) {
        val body = response.body ?: return
        val declared = body.contentLength()       // 完整声明大小（如可得），元数据照实记
        // 事件流迟迟不结束：窥探要等到上限或流尾，宿主会一直拿不到响应，所以不窥探，只标记截断
        if (body.contentType()?.let { it.type == "text" && it.subtype == "event-stream" } == true) {
            rec.rspBodyCaptureTruncated = true
            NetStore.notePassthrough("响应是事件流（text/event-stream），窥探会挡住宿主读流")
            return
        }
        // 多窥 1 字节：没有声明大小（chunked）时靠它看出正文超过上限
        val peek = response.peekBody(MAX_BODY_BYTES + 1L) // 只窥探上限（多 1 字节），不碰原 response
        val full = peek.bytes()                   // 这是 peek 出的独立副本，镜像它绝不碰宿主那一份
        // With a cap of N, the peek returns at most N + 1 bytes; getting N + 1 shows that more
        // data exists, and the copy is trimmed back to N.
        val data = if (full.size > MAX_BODY_BYTES) full.copyOf(MAX_BODY_BYTES) else full
        rec.rspSize = if (declared >= 0) declared else data.size.toLong()
        rec.rspBody = data
        // For example, a declared size of 1_000_000 against a 262_144-byte peek sets this flag, and
        // so does a chunked body that runs past the cap.
        if (rec.rspSize > data.size || full.size > data.size) rec.rspBodyCaptureTruncated = true      // 超窥探上限：标记截断
    }

    /**
     * The cap is read from NetStore rather than set here, and both constants stay private to this
     * interceptor.
     */
    private companion object {
        const val TAG = "Telepath"
        // 单条正文镜像上限（256 KiB）：声明超限的请求体不读取；其余正文超限时只保留上限以内的部分。
        const val MAX_BODY_BYTES = NetStore.MAX_BODY_CAPTURE
    }
}
