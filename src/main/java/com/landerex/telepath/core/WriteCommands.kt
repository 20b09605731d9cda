/*
 * Tells whether a command name is a write operation by exact, case-sensitive lookup in a fixed
 * set; unlisted names are not writes.
 */
package com.landerex.telepath.core

/**
 * 写操作命令名单。
 */
object WriteCommands {
    private val NAMES = setOf(
        "ui.tap", "ui.input", "ui.swipe", "ui.pinch",
        "defaults.set", "defaults.delete", "sandbox.delete",
        "net.replay", "screen.record",
        "simu.location", "simu.push", "simu.weaknet", "simu.animationSpeed",
        "crash.record", "stuck.record", "thread.record", "offmain.record", "leak.record",
        "trace.start", "trace.stop",
    )

    fun isWrite(command: String): Boolean = command in NAMES
}
