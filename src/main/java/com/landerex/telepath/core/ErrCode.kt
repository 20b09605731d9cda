/*
 * Response codes as strings; FeedbackChannel treats any code other than OK as failure.
 */
package com.landerex.telepath.core

/** 与平台/服务端约定的响应码字符串。 */
object ErrCode {
    const val OK = "0"
    const val BAD_PARAMS = "1000"
    const val REFUSED = "1403"
    const val UNKNOWN_COMMAND = "1404"
    const val INTERNAL = "1500"
    const val UNAVAILABLE = "1503"
}
