/*
 * Converts an Envelope to JSON text and back, builds outbound messages, and splits oversized
 * payloads into numbered slices. makeMsg wraps a JSON body as the data string, and split calls
 * encode once per slice. On receipt, parse rebuilds the Envelope and decodeData reopens its data
 * string as an object.
 */
package com.landerex.telepath.core

import java.util.UUID
import org.json.JSONObject

/**
 * JSON 编解码 + 消息构造 + 分包。
 */
object EnvelopeCodec {

    /** 序列化为 JSON 字符串（只发非 null 字段）。 */
    fun encode(env: Envelope): String {
        // Only cmd and type are always written; every other field is added only when non-null, so
        // unset fields are left out rather than sent.
        val o = JSONObject()
        o.put("cmd", env.cmd)
        o.put("type", env.type)
        env.subcmd?.let { o.put("subcmd", it) }
        env.ver?.let { o.put("ver", it) }
        env.data?.let { o.put("data", it) }
        env.code?.let { o.put("code", it) }
        env.error?.let { o.put("error", it) }
        env.roomid?.let { o.put("roomid", it) }
        env.remoteid?.let { o.put("remoteid", it) }
        env.packageCount?.let { o.put("packageCount", it) }
        env.packageIndex?.let { o.put("packageIndex", it) }
        env.packageUUID?.let { o.put("packageUUID", it) }
        env.packageMD5?.let { o.put("packageMD5", it) }
        return o.toString()
    }

    /** 解析 JSON 字符串。解析/校验失败返回 null。 */
    fun parse(text: String): Envelope? {
        return try {
            val o = JSONObject(text)
            val cmd = o.optString("cmd")
            // An empty or missing cmd, or no type key, rejects the message; malformed JSON throws
            // and also ends as null.
            if (cmd.isEmpty() || !o.has("type")) null
            else Envelope(
                cmd = cmd,
                type = o.optInt("type"),
                subcmd = o.optStringOrNull("subcmd"), ver = o.optStringOrNull("ver"), data = o.optStringOrNull("data"),
                code = o.optStringOrNull("code"), error = o.optStringOrNull("error"),
                roomid = o.optStringOrNull("roomid"), remoteid = o.optStringOrNull("remoteid"),
                packageCount = o.optStringOrNull("packageCount"), packageIndex = o.optStringOrNull("packageIndex"),
                packageUUID = o.optStringOrNull("packageUUID"), packageMD5 = o.optStringOrNull("packageMD5"),
            )
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * 构造出站消息：自动带 ver=PROTOCOL_VERSION 与 data 容器 JSON。
     * body 为空（null）→ data="{}"。
     */
    fun makeMsg(
        cmd: String, type: Int, body: JSONObject? = null,
        code: String? = null, error: String? = null, remoteid: String? = null,
    ): Envelope {
        // A null body becomes an empty object, so data is "{}" and never absent.
        val b = body ?: JSONObject()
        return Envelope(cmd = cmd, type = type, ver = PROTOCOL_VERSION.toString(),
            data = b.toString(), code = code, error = error, remoteid = remoteid)
    }

    /** 解出 data 字段对应的 JSON 对象；缺失或无法解析时返回 null。 */
    fun decodeData(env: Envelope): JSONObject? {
        val d = env.data ?: return null
        return try { JSONObject(d) } catch (_: Throwable) { null }
    }

    /**
     * 整包分包。data 长度 ≤ maxLen → 单元素列表；否则按 UTF-16 字符边界（不切码点）切分，
     * 每片带 packageCount/packageIndex/packageUUID（UUID 前缀 "and-"）。
     */
    fun split(env: Envelope, maxLen: Int = DEFAULT_MAX_PACKAGE_LENGTH): List<String> {
        val data = env.data ?: ""
        // Null data counts as empty and fits in one piece. A maxLen of zero or less turns
        // splitting off, and an unsplit envelope carries no package fields.
        if (maxLen <= 0 || data.length <= maxLen) return listOf(encode(env))
        val slices = mutableListOf<String>()
        var start = 0
        while (start < data.length) {
            // Example: with length 10 and maxLen 4, this gives [0,4), [4,8), [8,10). If index 3
            // held a high surrogate, the first cut moves to 3, giving [0,3), [3,7), [7,10).
            var end = minOf(start + maxLen, data.length)
            // 防切断 surrogate pair：若 end 落在低代理前，往回退 1。
            if (end < data.length && data[end - 1].isHighSurrogate()) end--
            // 兜底：回退后片段为空（如 maxLen == 1）时不回退，保证前进。
            if (end <= start) end = minOf(start + maxLen, data.length)
            slices.add(data.substring(start, end))
            start = end
        }
        // Every slice of this split shares one id, so the receiver can group them. Indexes are
        // zero-based and, like the count, sent as strings; packageMD5 is copied unchanged from
        // env.
        val uuid = "and-${UUID.randomUUID()}"
        return slices.mapIndexed { idx, slice ->
            encode(
                env.copy(
                    data = slice,
                    packageCount = slices.size.toString(),
                    packageIndex = idx.toString(),
                    packageUUID = uuid
                )
            )
        }
    }
}
