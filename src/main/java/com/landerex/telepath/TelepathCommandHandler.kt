package com.landerex.telepath

import org.json.JSONObject

/** 命令处理器，通过 `Telepath.registerCommand` 注册。 */
fun interface TelepathCommandHandler {
    /**
     * 处理一条命令。完成后调用 `respond(result, null)` 表示成功，
     * 或 `respond(null, CommandFailure(code, message))` 表示失败。
     */
    fun handle(
        params: JSONObject,
        respond: (result: JSONObject?, failure: CommandFailure?) -> Unit,
    )
}
