/*
 * Keeps an in-memory log of network requests reported by capture channels and serves it back as
 * JSON. Capture code calls begin to get a live Record and then fills in its mutable fields as the
 * exchange proceeds; it may also call emit to push a summary to the single subscriber. list,
 * detail and template read records back by filter or id. The record list is guarded by locking on
 * itself and holds at most 500 entries, dropping the oldest first. Passthrough counts and the set
 * of channel names go into list output, so callers can tell missing capture from no traffic.
 */
package com.landerex.telepath.internal.net

import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicLong

/**
 * 网络请求记录存储。
 *
 * 只保存经抓包通道上报的请求;给出的是**只读快照**。
 */
object NetStore {

    /** body 捕获上限(字节);超限时由捕获方截断并标记。 */
    const val MAX_BODY_CAPTURE = 256 * 1024

    class Record(
        val id: String,
        val method: String,
        val url: String,
        val stack: String,
        val startTs: Long
    ) {
        /**
         * Stays 0 until a status is set; summary leaves status out while it is 0 or below.
         */
        @Volatile var status: Int = 0
        @Volatile var durationMs: Long = 0
        @Volatile var reqSize: Long = 0   // 完整大小,可能大于实际捕获的 body
        @Volatile var rspSize: Long = 0
        @Volatile var mime: String? = null      // response content-type
        @Volatile var failed: Boolean = false
        @Volatile var error: String? = null
        @Volatile var reqHeaders: Map<String, String> = emptyMap()
        @Volatile var rspHeaders: Map<String, String> = emptyMap()
        @Volatile var reqBody: ByteArray? = null
        @Volatile var rspBody: ByteArray? = null
        // 为 true 表示完整 body 比捕获到的**更大**(捕获被截断)。
        @Volatile var reqBodyCaptureTruncated: Boolean = false
        @Volatile var rspBodyCaptureTruncated: Boolean = false

        /**
         * body 捕获**是否发生了**:
         * `reqBody == null` 区分不了“根本没捕获”和“原请求确实没有 body”,
         * 没捕获时此值为 false。
         */
        @Volatile var bodyCaptured: Boolean = true
    }

    /**
     * Guarded by synchronized(records). Insertion order is begin order, so index 0 is always the
     * oldest record.
     */
    private val records = ArrayList<Record>()
    private const val MAX_RECORDS = 500
    /**
     * Source of ids "n1", "n2", and so on; clear does not reset it, so ids stay unique for the
     * life of the process.
     */
    private val seq = AtomicLong(0)

    /**
     * 未被捕获(漏记)的请求数,以及最近一次漏记的原因。
     */
    private val passthrough = AtomicLong(0)
    private var passthroughNote: String? = null

    /**
     * 观察事件流:同时只有**一个**订阅者,新订阅覆盖旧的。
     * `emit` 向订阅者推一行 summary;无订阅时直接返回。
     */
    @Volatile private var eventSink: ((JSONObject) -> Unit)? = null

    fun subscribe(sink: (JSONObject) -> Unit) {
        eventSink = sink
    }

    fun unsubscribe() {
        eventSink = null
    }

    fun isSubscribed(): Boolean = eventSink != null

    /**
     * The sink is read once into a local, so a concurrent unsubscribe cannot null it between the
     * check and the call.
     */
    fun emit(record: Record) {
        val sink = eventSink ?: return
        runCatching { sink(summary(record)) }  // 订阅方出错也不拖垮调用方
    }

    /**
     * 已接入的抓包通道名;非空即视为捕获已启用。
     */
    private val stacks: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())
    fun noteStack(name: String) { stacks.add(name) }
    /**
     * Copies the set while holding its lock, because iterating a synchronizedSet needs that lock.
     */
    fun stacks(): List<String> = synchronized(stacks) { stacks.toList() }

    /**
     * The count and the reason are updated separately, so the note only holds the reason from the
     * most recent call.
     */
    fun notePassthrough(reason: String) {
        passthrough.incrementAndGet()
        passthroughNote = reason
    }

    /**
     * The returned Record is the same object stored in the list, so later field writes show up in
     * list and detail. Example: adding the 501st record makes the size 501, and one removeAt(0)
     * brings it back to 500.
     */
    fun begin(method: String, url: String, stack: String): Record {
        val r = Record("n" + seq.incrementAndGet(), method, url, stack, System.currentTimeMillis())
        synchronized(records) {
            records.add(r)
            while (records.size > MAX_RECORDS) records.removeAt(0)
        }
        return r

    }

    /**
     * Linear scan; returns null once the record has been evicted or cleared.
     */
    fun find(id: String): Record? = synchronized(records) { records.firstOrNull { it.id == id } }

    /**
     * 记录列表:按 sinceMs / urlContains 过滤后取最后 limit 条;
     * 同时报出捕获是否启用(通道集合非空)及已接入的通道名。
     */
    fun list(limit: Int, urlContains: String?, sinceMs: Long?): JSONObject {
        // Copies under the lock and filters outside it, so capture threads are not blocked while
        // JSON is built.
        val all = synchronized(records) { ArrayList(records) }
        val filtered = all
            .filter { sinceMs == null || it.startTs >= sinceMs }
            .filter { urlContains.isNullOrEmpty() || it.url.contains(urlContains, ignoreCase = true) }
        val arr = JSONArray()
        // Keeps the newest matches. total counts the filtered records before limit is applied: 30
        // matches with limit 10 gives the last 10 and total 30. takeLast throws if limit is
        // negative.
        filtered.takeLast(limit).forEach { arr.put(summary(it)) }
        val cs = stacks()
        val captureEnabled = cs.isNotEmpty()
        val out = JSONObject()
        out.put("records", arr)
        out.put("total", filtered.size)
        out.put("captureEnabled", captureEnabled)
        out.put("capturedStacks", JSONArray(cs))
        if (!captureEnabled) out.put(
            "note",
            "本进程尚未接入任何抓包通道：OkHttp 需宿主加一行 addInterceptor(Telepath.networkInterceptor())；空列表**不代表这段时间没有请求**"
        )
        // 有漏记的请求时显式报出数量与最近原因。
        val pt = passthrough.get()
        if (pt > 0) {
            out.put("passthroughCount", pt)
            passthroughNote?.let { out.put("passthroughNote", it) }
        }
        return out
    }

    /**
     * Shared by emit, list and detail. simulated is written as false for every record here.
     */
    private fun summary(r: Record): JSONObject = JSONObject().apply {
        put("id", r.id)
        put("method", r.method)
        put("url", r.url)
        put("stack", r.stack)
        put("startTs", r.startTs)
        put("durationMs", r.durationMs)
        if (r.status > 0) put("status", r.status)
        put("reqSize", r.reqSize)
        put("rspSize", r.rspSize)
        r.mime?.let { put("mime", it) }
        put("failed", r.failed)
        r.error?.let { put("error", it) }
        put("simulated", false)
        // 没捕获 ≠ 空 body(见 Record.bodyCaptured)。
        if (!r.bodyCaptured) put("bodyCaptured", false)
    }

    /** 详情:headers 全量 + body 按 offset/maxBody 分片。 */
    fun detail(id: String, maxBody: Int, bodyOffset: Int): JSONObject? {
        val r = find(id) ?: return null
        return summary(r).apply {
            put("requestHeaders", JSONObject(r.reqHeaders))
            put("responseHeaders", JSONObject(r.rspHeaders))
            put("requestBody", bodyDict(r.reqBody, r.reqSize, maxBody, bodyOffset))
            put("responseBody", bodyDict(r.rspBody, r.rspSize, maxBody, bodyOffset))
            put("reqBodySize", r.reqSize)   // 完整 body 大小(可能大于已捕获的)
            put("rspBodySize", r.rspSize)
            // The same window is compared against both full sizes, so the flag is true if either
            // body goes past offset+maxBody; for example, offset 0, maxBody 1000 and rspSize 5000
            // gives true.
            put("bodyTruncated", (bodyOffset.toLong() + maxBody) < r.reqSize
                    || (bodyOffset.toLong() + maxBody) < r.rspSize)
            // 捕获阶段就已截断:超出捕获上限的部分无法再分片取出。
            if (r.reqBodyCaptureTruncated) put("reqBodyCaptureTruncated", true)
            if (r.rspBodyCaptureTruncated) put("rspBodyCaptureTruncated", true)
        }
    }

    /**
     * body 分片:UTF-8 文本且往返**逐字节无损**时给 text,
     * 否则(图片/gzip 等)给 base64。
     */
    private fun bodyDict(data: ByteArray?, fullSize: Long, maxBody: Int, off: Int): JSONObject {
        // Without a captured body only length is reported, and it may be nonzero.
        if (data == null || data.isEmpty()) return JSONObject().put("length", fullSize)
        // The offset is clamped into the captured range. end is computed as a Long so that a
        // maxBody near Int.MAX_VALUE cannot overflow. Example: size 100, off 80, maxBody 50 gives
        // bytes 80 to 100.
        val start = off.coerceIn(0, data.size)
        val end = (start.toLong() + maxBody).coerceAtMost(data.size.toLong()).toInt()
        val slice = data.copyOfRange(start, end)
        return JSONObject().apply {
            put("length", fullSize)
            put("offset", start)
            // Measured against the full size, so a body cut off at capture stays truncated even on
            // its last slice.
            put("truncated", end < fullSize)
            val s = runCatching { String(slice, Charsets.UTF_8) }.getOrNull()
            // 解码后重编码必须逐字节等回,才走文本分支;非法 UTF-8 降级为 base64,不丢字节。
            if (s != null && s.toByteArray(Charsets.UTF_8).contentEquals(slice)) put("text", s)
            else put("base64", android.util.Base64.encodeToString(slice, android.util.Base64.NO_WRAP))
        }
    }

    /**
     * 记录 → 请求模板:method、url、headers、body。
     */
    fun template(id: String): Template? {
        val r = find(id) ?: return null
        // bodyComplete:body 已捕获、非空且未截断才算完整;
        // reqSize == 0 例外:原请求没有 body(没采到的一次性流长度未知时也记 0,不算)。
        val complete = (r.reqBody != null && !r.reqBodyCaptureTruncated && r.bodyCaptured) || (r.reqSize == 0L && r.bodyCaptured)
        return Template(r.method, r.url, r.reqHeaders, r.reqBody, complete)
    }

    /**
     * Plain holder returned by template.
     */
    class Template(
        val method: String,
        val url: String,
        val headers: Map<String, String>,
        val body: ByteArray?,
        val bodyComplete: Boolean
    )

    /**
     * Leaves the channel set, the subscriber and seq untouched.
     */
    fun clear() {
        synchronized(records) {
            records.clear()
        }
        passthrough.set(0)
        passthroughNote = null
    }
}
