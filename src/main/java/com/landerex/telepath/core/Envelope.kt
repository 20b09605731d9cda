package com.landerex.telepath.core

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
