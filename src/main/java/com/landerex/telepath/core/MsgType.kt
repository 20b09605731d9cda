package com.landerex.telepath.core

/**
 * Envelope.type 字段的取值。
 */
object MsgType {
    /** 平台推送。 */
    const val PLAT = 0
    /** 请求。 */
    const val REQ = 1
    /** 响应。 */
    const val RSP = 2
}
