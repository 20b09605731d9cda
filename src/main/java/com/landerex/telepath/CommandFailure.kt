package com.landerex.telepath

/** 带错误码的命令失败，交给 respond 作为失败回包。 */
class CommandFailure(
    val code: String,
    override val message: String,
) : Exception(message)
