package com.landerex.telepath.core

import org.json.JSONObject

/**
 * 消息信封。`data` 以字符串原样保存。
 */
data class Envelope(
    val cmd: String,
    val type: Int,
    val subcmd: String? = null,
    val ver: String? = null,
    val data: String? = null,
    val code: String? = null,
    val error: String? = null,
    // 分包字段
    val roomid: String? = null,
    val remoteid: String? = null,
    val packageCount: String? = null,
    val packageIndex: String? = null,
    val packageUUID: String? = null,
    val packageMD5: String? = null,
)

/**
 * Telepath 协议常量与 JSON 辅助函数（协议 ver=2）。
 */

/** 协议版本。 */
const val PROTOCOL_VERSION = 2
/** 大包分包阈值（字符数）：> 该值才分包；≤ 该值作为单包发出。 */
const val DEFAULT_MAX_PACKAGE_LENGTH = 200_000
/** 重组器超时（毫秒）。 */
const val REASSEMBLY_TIMEOUT_MS = 30_000L

/** JSON 可选字段读取：字段不存在 或 JSONObject.NULL 均返回 null（避免 optString 把缺失吞成 ""）。 */
internal fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key) else null
